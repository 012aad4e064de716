package org.zoolu.b.e;

import org.zoolu.b.a.a;

/**
 * Stand-in for the outside SIP/SDP library: a header that carries a name address (From, To).
 */
public class n {
    final a address;

    public n(a address) {
        this.address = address;
    }

    public a a() {
        return address;
    }
}
