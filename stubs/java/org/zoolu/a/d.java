package org.zoolu.a;

import java.util.Vector;

/**
 * Stand-in for the outside SIP/SDP library: an SDP media field, m=media port transport formats.
 */
public class d {
    final String media;
    final int port;
    final String transport;
    final Vector<String> formats = new Vector<String>();

    public d(String media, int port, String transport, Vector<?> formats) {
        this.media = media;
        this.port = port;
        this.transport = transport;
        for (Object format : formats)
            this.formats.add(format.toString());
    }

    static d parse(String field) {
        String[] tokens = field.trim().split("\\s+");
        Vector<String> formats = new Vector<String>();
        for (int k = 3; k < tokens.length; k++)
            formats.add(tokens[k]);
        return new d(tokens[0], Integer.parseInt(tokens[1]), tokens[2], formats);
    }

    public String a() {
        return media;
    }

    public int b() {
        return port;
    }

    public Vector<String> c() {
        return formats;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("m=").append(media).append(' ').append(port).append(' ').append(transport);
        for (String format : formats)
            text.append(' ').append(format);
        return text.append("\r\n").toString();
    }
}
