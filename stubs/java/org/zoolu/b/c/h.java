package org.zoolu.b.c;

import java.util.Timer;
import java.util.TimerTask;

import javax.sip.header.CSeqHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.message.Response;

import org.zoolu.b.e.m;
import org.zoolu.b.f.e;

/**
 * Stand-in for the outside SIP/SDP library: registers an address with a registrar, with a digest
 * when asked, and keeps it registered. Its field u, when set, goes out as the "opcode" header.
 */
public class h implements org.zoolu.b.h.i {
    final org.zoolu.b.g.f provider;
    final org.zoolu.b.a.b registrar;
    final org.zoolu.b.a.a target;
    final org.zoolu.b.a.a contact;
    final String user;
    final String password;
    final i listener;
    final String callId;
    long cseq = org.zoolu.b.g.f.e();
    public String u;
    private boolean refreshing;
    private Timer refresh;

    /**
     * The contact registered is the given one's user at this provider's own address, where the
     * calls to it must arrive.
     */
    public h(org.zoolu.b.g.f provider, org.zoolu.b.a.b registrar, org.zoolu.b.a.a target, org.zoolu.b.a.a contact,
             String user, String realm, String password, i listener) {
        this.provider = provider;
        this.registrar = registrar;
        this.target = target;
        this.contact = new org.zoolu.b.a.a(provider.b(contact.b.a()));
        this.contact.a = contact.a;
        this.user = user;
        this.password = password;
        this.listener = listener;
        this.callId = provider.f();
    }

    /**
     * Registers, and registers again before each registration expires, until halted.
     */
    public synchronized void a() {
        refreshing = true;
        a(3600);
    }

    /**
     * Registers once for the given time in seconds; 0 removes the registration.
     */
    public synchronized void a(int expires) {
        e register = org.zoolu.b.f.f.a(provider, "REGISTER", registrar, target, target, contact, callId, cseq++, null);
        register.a(new m("Expires", String.valueOf(expires)), false);
        if (u != null)
            register.a(new m("opcode", u), false);
        org.zoolu.b.h.h transaction = new org.zoolu.b.h.h(provider, register, this);
        transaction.authenticate(user, password);
        transaction.a();
    }

    /**
     * Halts: no more registrations are sent.
     */
    public synchronized void b() {
        refreshing = false;
        if (refresh != null)
            refresh.cancel();
        refresh = null;
    }

    private synchronized void sent(e response) {
        cseq = Math.max(cseq, ((CSeqHeader) response.message.getHeader(CSeqHeader.NAME)).getSeqNumber() + 1);
    }

    public void a(org.zoolu.b.h.h transaction) {
        listener.a("Timeout");
    }

    public void a(org.zoolu.b.h.h transaction, e response) {
    }

    public void b(org.zoolu.b.h.h transaction, e response) {
        sent(response);
        ExpiresHeader expires = (ExpiresHeader) response.message.getHeader(ExpiresHeader.NAME);
        synchronized (this) {
            if (refreshing && expires != null && expires.getExpires() > 0) {
                if (refresh == null)
                    refresh = new Timer(true);
                int seconds = expires.getExpires();
                refresh.schedule(new TimerTask() {
                    public void run() {
                        if (refreshing)
                            a(seconds);
                    }
                }, seconds * 500L);
            }
        }
        listener.a(this);
    }

    public void c(org.zoolu.b.h.h transaction, e response) {
        sent(response);
        Response status = (Response) response.message;
        listener.a(status.getStatusCode() + " " + status.getReasonPhrase());
    }
}
