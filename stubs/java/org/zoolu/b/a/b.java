package org.zoolu.b.a;

/**
 * Stand-in for the outside SIP/SDP library: a SIP URL, sip:[user@]host[:port]. A host given as
 * "host:port" is split.
 */
public class b {
    final String user;
    final String host;
    final int port;

    public b(String host, int port) {
        this(null, host, port);
    }

    public b(String user, String host) {
        this(user, host.contains(":") ? host.substring(0, host.indexOf(':')) : host,
                host.contains(":") ? Integer.parseInt(host.substring(host.indexOf(':') + 1)) : -1);
    }

    public b(String user, String host, int port) {
        this.user = user;
        this.host = host;
        this.port = port;
    }

    /**
     * Reads "sip:user@host:port;params", with or without the scheme and the parameters.
     */
    public static b parse(String text) {
        String url = text.trim();
        if (url.startsWith("sip:"))
            url = url.substring(4);
        if (url.contains(";"))
            url = url.substring(0, url.indexOf(';'));
        int at = url.indexOf('@');
        return new b(at < 0 ? null : url.substring(0, at), url.substring(at + 1));
    }

    /**
     * The user part, or null.
     */
    public String a() {
        return user;
    }

    public String host() {
        return host;
    }

    /**
     * The port, or -1 when the URL gives none.
     */
    public int port() {
        return port;
    }

    @Override
    public String toString() {
        return "sip:" + (user == null ? "" : user + "@") + host + (port > 0 ? ":" + port : "");
    }
}
