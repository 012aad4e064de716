package org.zoolu.b.g;

/**
 * Stand-in for the outside SIP/SDP library: what a provider listener is registered for, a method
 * ("MESSAGE") or the Call-ID of one call.
 */
public class c {
    final String key;

    public c(String key) {
        this.key = key;
    }
}
