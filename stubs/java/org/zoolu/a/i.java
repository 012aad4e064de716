package org.zoolu.a;

import java.util.Vector;

/**
 * Stand-in for the outside SIP/SDP library: a session description. b, c, d and e hold the values of
 * its o=, s=, c= and t= fields, g its media.
 */
public class i {
    public String b;
    public String c = "-";
    public String d;
    public String e = "0 0";
    public Vector<c> g = new Vector<c>();

    /**
     * An empty session of the given owner, at the given address.
     */
    public i(String owner, String address) {
        b = owner + " 0 0 IN IP4 " + address;
        d = "IN IP4 " + address;
    }

    public i(String origin, String session, String connection, String time) {
        b = origin;
        c = session;
        d = connection;
        e = time;
    }

    public i(String text) {
        c media = null;
        for (String line : text.split("\r?\n")) {
            if (line.length() < 2 || line.charAt(1) != '=')
                continue;
            String value = line.substring(2).trim();
            switch (line.charAt(0)) {
                case 'o': b = value; break;
                case 's': c = value; break;
                case 't': e = value; break;
                case 'c':
                    if (media == null) d = value;
                    else media.connection = value;
                    break;
                case 'm':
                    media = new c(org.zoolu.a.d.parse(value), null, null);
                    g.add(media);
                    break;
                case 'a':
                    if (media != null) media.attributes.add(org.zoolu.a.a.parse(value));
                    break;
                default:
                    break;
            }
        }
    }

    public void a(c media) {
        g.add(media);
    }

    public void a(Vector<?> media) {
        for (Object one : media)
            g.add((c) one);
    }

    /**
     * The first media of the given type, or null.
     */
    public c a(String type) {
        for (c media : g)
            if (media.a.a().equals(type))
                return media;
        return null;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("v=0\r\no=").append(b).append("\r\ns=").append(c).append("\r\n");
        if (d != null)
            text.append("c=").append(d).append("\r\n");
        text.append("t=").append(e).append("\r\n");
        for (c media : g)
            text.append(media);
        return text.toString();
    }
}
