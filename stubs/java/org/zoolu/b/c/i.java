package org.zoolu.b.c;

/**
 * Stand-in for the outside SIP/SDP library: what a register agent reports.
 */
public interface i {
    /** The registration failed: the status line ("403 Forbidden"), or "Timeout". */
    void a(String failure);

    /** The registration succeeded. */
    void a(h agent);
}
