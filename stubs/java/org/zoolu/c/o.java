package org.zoolu.c;

import java.security.SecureRandom;

/**
 * Stand-in for the outside SIP/SDP library: the random source.
 */
public class o {
    private static final SecureRandom random = new SecureRandom();

    /**
     * A random 16-bit value.
     */
    public static int a() {
        return random.nextInt(65536);
    }

    /**
     * A random 32-bit unsigned value.
     */
    public static long b() {
        return random.nextInt() & 0xFFFFFFFFL;
    }

    /**
     * A random token of hex digits, for tags, branches and Call-IDs.
     */
    public static String hex() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }
}
