package org.zoolu.b.f;

import static org.zoolu.b.g.f.sip;

import java.nio.charset.StandardCharsets;

import javax.sip.ServerTransaction;
import javax.sip.header.CSeqHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.Header;
import javax.sip.header.ToHeader;
import javax.sip.message.Message;
import javax.sip.message.Request;

import gov.nist.javax.sip.header.SIPHeader;

import org.zoolu.b.e.m;
import org.zoolu.b.e.n;

/**
 * Stand-in for the outside SIP/SDP library: a SIP message, over a JAIN-SIP one. A received request
 * carries the server transaction that its responses go through.
 */
public class e {
    public final Message message;
    public ServerTransaction serverTransaction;

    public e(Message message) {
        this.message = message;
    }

    /**
     * Whether this is a request of the given method.
     */
    public boolean c(String method) {
        return message instanceof Request && ((Request) message).getMethod().equals(method);
    }

    /**
     * The method of the transaction, from the CSeq header.
     */
    public String p() {
        return ((CSeqHeader) message.getHeader(CSeqHeader.NAME)).getMethod();
    }

    /**
     * The From header.
     */
    public n q() {
        return new n(org.zoolu.b.g.f.nameAddress(((FromHeader) message.getHeader(FromHeader.NAME)).getAddress()));
    }

    /**
     * The To header.
     */
    public n r() {
        return new n(org.zoolu.b.g.f.nameAddress(((ToHeader) message.getHeader(ToHeader.NAME)).getAddress()));
    }

    /**
     * Adds a header, on top of the others of its name or below them.
     */
    public void a(m header, boolean top) {
        Header added = sip(() -> org.zoolu.b.g.f.headers.createHeader(header.name, header.e()));
        sip(() -> {
            if (top)
                message.addFirst(added);
            else
                message.addLast(added);
            return null;
        });
    }

    /**
     * Sets a header, in place of any others of its name.
     */
    public void a(m header) {
        message.removeHeader(header.name);
        a(header, false);
    }

    /**
     * The Event header, or null.
     */
    public m O() {
        return e("Event");
    }

    /**
     * The Call-ID header.
     */
    public m E() {
        return e("Call-ID");
    }

    /**
     * The body, or null when there is none.
     */
    public String I() {
        byte[] body = message.getRawContent();
        return body == null || body.length == 0 ? null : new String(body, StandardCharsets.UTF_8);
    }

    /**
     * The first header of that name, or null.
     */
    public m e(String name) {
        Header header = message.getHeader(name);
        return header == null ? null : new m(name, ((SIPHeader) header).getHeaderValue().trim());
    }

    public boolean d(String name) {
        return message.getHeader(name) != null;
    }

    /**
     * Sets the body and its content type, such as "text/plain".
     */
    public void a(String contentType, String body) {
        String[] type = contentType.split("/");
        sip(() -> {
            message.setContent(body, org.zoolu.b.g.f.headers.createContentTypeHeader(type[0], type[1]));
            return null;
        });
    }
}
