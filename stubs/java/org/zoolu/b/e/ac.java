package org.zoolu.b.e;

/**
 * Stand-in for the outside SIP/SDP library: a Subject header.
 */
public class ac extends m {

    public ac(String subject) {
        super("Subject", subject);
    }
}
