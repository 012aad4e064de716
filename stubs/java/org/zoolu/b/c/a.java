package org.zoolu.b.c;

import static org.zoolu.b.g.f.sip;

import javax.sip.header.CSeqHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.zoolu.b.f.e;
import org.zoolu.b.g.g;
import org.zoolu.b.h.h;
import org.zoolu.b.h.i;
import org.zoolu.c.o;

/**
 * Stand-in for the outside SIP/SDP library: one call. States: 0 idle, 1 incoming, 2 outgoing,
 * 6 active, 7 closed. Requests of its dialog come to it through its Call-ID.
 */
public class a {
    final org.zoolu.b.g.f provider;
    final org.zoolu.b.c.e listener;
    final String user;
    final String password;
    int state;
    String localSdp;
    String remoteSdp;
    /** The dialog, once the call has one. */
    public org.zoolu.b.d.c c;
    private e invite;
    private h outgoing;
    private org.zoolu.b.g.c callId;
    private final String localTag = o.hex();

    a(org.zoolu.b.g.f provider, String user, String password, org.zoolu.b.c.e listener) {
        this.provider = provider;
        this.user = user;
        this.password = password;
        this.listener = listener;
    }

    /** An incoming call, from its INVITE. */
    a(org.zoolu.b.g.f provider, e invite, org.zoolu.b.c.e listener) {
        this(provider, null, null, listener);
        this.invite = invite;
        state = 1;
        remoteSdp = invite.I();
        c = new org.zoolu.b.d.c(provider, invite.serverTransaction.getDialog());
        listen(invite);
    }

    private void listen(e message) {
        callId = new org.zoolu.b.g.c(message.E().e());
        provider.a(callId, requests);
    }

    private void close() {
        state = 7;
        provider.remove(callId, requests);
    }

    /** The local session description. */
    public String a() {
        return localSdp;
    }

    /** The far end's session description. */
    public String b() {
        return remoteSdp;
    }

    public boolean b(int state) {
        return this.state == state;
    }

    /**
     * Calls: sends the INVITE, with a digest if the far end asks for one.
     */
    public void a(e invite) {
        this.invite = invite;
        state = 2;
        localSdp = invite.I();
        listen(invite);
        outgoing = new h(provider, invite, answers);
        outgoing.authenticate(user, password);
        outgoing.a();
    }

    /**
     * Accepts with the given session description: an incoming call is answered with it, otherwise
     * it only becomes the local description.
     */
    public void a(String sdp) {
        localSdp = sdp;
        if (state == 1) {
            state = 6;
            e ok = respond(200, "OK");
            ok.a("application/sdp", sdp);
            provider.sendMessage(ok);
        }
    }

    /** Rings: 180 to an incoming call. */
    public void c() {
        if (state == 1)
            provider.sendMessage(respond(180, "Ringing"));
    }

    /** Refuses an incoming call. */
    public void d() {
        if (state == 1) {
            provider.sendMessage(respond(486, "Busy Here"));
            close();
        }
    }

    /**
     * Hangs up: BYE to an active call, CANCEL to an unanswered outgoing one, a refusal to an
     * unanswered incoming one.
     */
    public void e() {
        if (state == 6) {
            c.a(org.zoolu.b.f.b.a(c, "BYE"));
        } else if (state == 2) {
            sip(() -> {
                provider.provider.getNewClientTransaction(outgoing.transaction.createCancel()).sendRequest();
                return null;
            });
        } else if (state == 1) {
            d();
            return;
        }
        if (state != 0)
            close();
    }

    private e respond(int code, String reason) {
        e response = org.zoolu.b.f.f.a(invite, code, reason, code < 300 ? new org.zoolu.b.a.a(provider.b(invite.r().a().b.a())) : null);
        sip(() -> {
            ((ToHeader) response.message.getHeader(ToHeader.NAME)).setTag(localTag);
            return null;
        });
        return response;
    }

    private final g requests = (provider, message) -> {
        Request request = (Request) message.message;
        if (request.getMethod().equals(Request.ACK))
            return;
        provider.sendMessage(org.zoolu.b.f.f.a(message, 200, "OK", null));
        if (request.getMethod().equals(Request.CANCEL) && state == 1) {
            provider.sendMessage(respond(487, "Request Terminated"));
            close();
            a.this.listener.c(this, message);
        } else if (request.getMethod().equals(Request.BYE) && state == 6) {
            close();
            a.this.listener.e(this, message);
        }
    };

    private final i answers = new i() {
        public void a(h transaction) {
            if (state == 2) {
                close();
                listener.d(a.this, null);
            }
        }

        public void a(h transaction, e response) {
            if (state != 2)
                return;
            if (((Response) response.message).getStatusCode() == 180) {
                listener.b(a.this, response);
            } else if (response.I() != null) {
                remoteSdp = response.I();
                listener.a(a.this, response);
            }
        }

        public void b(h transaction, e response) {
            long cseq = ((CSeqHeader) response.message.getHeader(CSeqHeader.NAME)).getSeqNumber();
            c = new org.zoolu.b.d.c(provider, transaction.transaction.getDialog());
            sip(() -> {
                c.dialog.sendAck(c.dialog.createAck(cseq));
                return null;
            });
            if (state != 2)
                return;
            state = 6;
            remoteSdp = response.I();
            listener.a(a.this, remoteSdp, response);
        }

        public void c(h transaction, e response) {
            if (state == 2) {
                close();
                listener.b(a.this, ((Response) response.message).getReasonPhrase(), response);
            }
        }
    };
}
