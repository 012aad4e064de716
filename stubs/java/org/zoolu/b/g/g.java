package org.zoolu.b.g;

import org.zoolu.b.f.e;

/**
 * Stand-in for the outside SIP/SDP library: what a provider hands a received request to.
 */
public interface g {
    void a(f provider, e message);
}
