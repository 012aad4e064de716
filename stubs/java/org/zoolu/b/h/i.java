package org.zoolu.b.h;

import org.zoolu.b.f.e;

/**
 * Stand-in for the outside SIP/SDP library: what a client transaction reports.
 */
public interface i {
    /** No final response came in time. */
    void a(h transaction);

    /** A provisional response. */
    void a(h transaction, e response);

    /** A success (2xx) response. */
    void b(h transaction, e response);

    /** A failure response. */
    void c(h transaction, e response);
}
