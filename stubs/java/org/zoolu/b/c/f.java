package org.zoolu.b.c;

/**
 * Stand-in for the outside SIP/SDP library: a call that answers a digest challenge with the given
 * account.
 */
public class f extends a {

    /**
     * An outgoing call of the given account; from is its own address.
     */
    public f(org.zoolu.b.g.f provider, org.zoolu.b.a.a from, String user, String realm, String password, e listener) {
        super(provider, user, password, listener);
    }

    f(org.zoolu.b.g.f provider, org.zoolu.b.f.e invite, e listener) {
        super(provider, invite, listener);
    }
}
