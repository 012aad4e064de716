package org.zoolu.b.f;

import static org.zoolu.b.g.f.sip;

/**
 * Stand-in for the outside SIP/SDP library: makes requests inside a dialog.
 */
public class b {

    /**
     * A request in the dialog, with its tags, route and next CSeq.
     */
    public static e a(org.zoolu.b.d.c dialog, String method) {
        return new e(sip(() -> dialog.dialog.createRequest(method)));
    }
}
