package org.zoolu.a;

/**
 * Stand-in for the outside SIP/SDP library: an SDP attribute field, a=name[:value].
 */
public class a {
    public final String name;
    public final String value;

    public a(String name, String value) {
        this.name = name;
        this.value = value;
    }

    static a parse(String field) {
        int colon = field.indexOf(':');
        return colon < 0 ? new a(field, null) : new a(field.substring(0, colon), field.substring(colon + 1));
    }

    @Override
    public String toString() {
        return "a=" + name + (value == null ? "" : ":" + value) + "\r\n";
    }
}
