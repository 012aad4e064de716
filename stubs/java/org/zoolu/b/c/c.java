package org.zoolu.b.c;

/**
 * Stand-in for the outside SIP/SDP library: a call listener that ignores every call event.
 */
public abstract class c implements e {
    public void a(a call, org.zoolu.b.f.e response) {
    }

    public void b(a call, org.zoolu.b.f.e response) {
    }

    public void a(a call, String sdp, org.zoolu.b.f.e response) {
    }

    public void b(a call, String reason, org.zoolu.b.f.e response) {
    }

    public void c(a call, org.zoolu.b.f.e cancel) {
    }

    public void d(a call, org.zoolu.b.f.e response) {
    }

    public void e(a call, org.zoolu.b.f.e bye) {
    }
}
