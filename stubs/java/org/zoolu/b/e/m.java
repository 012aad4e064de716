package org.zoolu.b.e;

/**
 * Stand-in for the outside SIP/SDP library: a SIP header, a name and its value.
 */
public class m {
    public final String name;
    final String value;

    public m(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * The value up to its first parameter, such as the event package of an Event header.
     */
    public String a() {
        int semicolon = value.indexOf(';');
        return (semicolon < 0 ? value : value.substring(0, semicolon)).trim();
    }

    /**
     * The whole value.
     */
    public String e() {
        return value;
    }
}
