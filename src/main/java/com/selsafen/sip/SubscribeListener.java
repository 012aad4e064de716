/*
 * Answers every SUBSCRIBE with 200 OK, follows it with a NOTIFY carrying an Event header of
 * presence, and marks the subscriber online in phone_book. The four transaction callbacks are
 * empty, so the NOTIFY's outcome is ignored.
 */
package com.selsafen.sip;

import org.zoolu.b.e.m;
import org.zoolu.b.f.e;
import org.zoolu.b.g.f;
import org.zoolu.b.g.g;
import org.zoolu.b.h.h;
import org.zoolu.b.h.i;

public final class SubscribeListener implements g, i {

    @Override
    public void a(h transaction) {
    }

    @Override
    public void a(h transaction, e msg) {
    }

    @Override
    public void b(h transaction, e msg) {
    }

    @Override
    public void c(h transaction, e msg) {
    }

    @Override
    public void a(f provider, e msg) {
        // Requests other than SUBSCRIBE are left unanswered.
        if (msg.c("SUBSCRIBE")) {
            provider.sendMessage(org.zoolu.b.f.f.a(msg, 200, "OK", msg.r().a()));
            e notify = org.zoolu.b.f.f.a(provider, "NOTIFY", msg.q().a(), msg.r().a());
            notify.a(new m("Event", "presence"), false);
            (new h(provider, notify, this)).a();
            // When the engine has no instance yet, the phone_book update is skipped.
            if (SipEngine.getInstance() != null)
                SipEngine.getInstance().updatePhoneStatus(msg.q().a().toString(), "online");
        }
    }

}
