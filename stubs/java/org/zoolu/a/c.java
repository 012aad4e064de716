package org.zoolu.a;

import java.util.Vector;

/**
 * Stand-in for the outside SIP/SDP library: one media of a session description, its m= field,
 * its own c= value (null when the session's applies) and its a= fields.
 */
public class c {
    public d a;
    String connection;
    final Vector<a> attributes = new Vector<a>();

    public c(d media, String connection, Vector<?> attributes) {
        this.a = media;
        this.connection = connection;
        if (attributes != null)
            for (Object attribute : attributes)
                this.attributes.add((a) attribute);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(a.toString());
        if (connection != null)
            text.append("c=").append(connection).append("\r\n");
        for (a attribute : attributes)
            text.append(attribute);
        return text.toString();
    }
}
