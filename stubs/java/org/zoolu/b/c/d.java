package org.zoolu.b.c;

import org.zoolu.b.g.g;

/**
 * Stand-in for the outside SIP/SDP library: watches for new incoming calls and hands each to its
 * listener as a call.
 */
public class d implements g {
    private static final org.zoolu.b.g.c INVITE = new org.zoolu.b.g.c("INVITE");
    final org.zoolu.b.g.f provider;
    final e listener;

    public d(org.zoolu.b.g.f provider, e listener) {
        this.provider = provider;
        this.listener = listener;
        provider.a(INVITE, this);
    }

    /**
     * Halts: new calls are no longer taken.
     */
    public void a() {
        provider.remove(INVITE, this);
    }

    @Override
    public void a(org.zoolu.b.g.f provider, org.zoolu.b.f.e invite) {
        listener.a(new f(provider, invite, listener), invite.q().a());
    }
}
