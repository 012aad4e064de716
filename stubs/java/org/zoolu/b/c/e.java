package org.zoolu.b.c;

/**
 * Stand-in for the outside SIP/SDP library: what a call, and a call watcher, report to their
 * listener.
 */
public interface e {
    /** A new incoming call from caller. */
    void a(f call, org.zoolu.b.a.a caller);

    /** Early media: a provisional answer that carries a session description. */
    void a(a call, org.zoolu.b.f.e response);

    /** The far end is ringing. */
    void b(a call, org.zoolu.b.f.e response);

    /** The call was answered; sdp is the far end's session description. */
    void a(a call, String sdp, org.zoolu.b.f.e response);

    /** The call was refused, for the given reason. */
    void b(a call, String reason, org.zoolu.b.f.e response);

    /** The caller cancelled an incoming call before it was answered. */
    void c(a call, org.zoolu.b.f.e cancel);

    /** An outgoing call got no final answer in time. */
    void d(a call, org.zoolu.b.f.e response);

    /** The far end hung up. */
    void e(a call, org.zoolu.b.f.e bye);
}
