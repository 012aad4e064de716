package org.zoolu.b.a;

/**
 * Stand-in for the outside SIP/SDP library: a name address, a display name (field a, null when
 * there is none) and a SIP URL (field b).
 */
public class a {
    public String a;
    public b b;

    public a(b url) {
        this.b = url;
    }

    /**
     * Reads "user@host", "sip:user@host:port" or "\"Name\" &lt;sip:user@host&gt;".
     */
    public a(String text) {
        int open = text.indexOf('<');
        if (open < 0) {
            b = org.zoolu.b.a.b.parse(text);
        } else {
            String name = text.substring(0, open).trim().replace("\"", "");
            a = name.isEmpty() ? null : name;
            b = org.zoolu.b.a.b.parse(text.substring(open + 1, text.indexOf('>')));
        }
    }

    @Override
    public String toString() {
        return (a == null || a.isEmpty() ? "" : "\"" + a + "\" ") + "<" + b + ">";
    }
}
