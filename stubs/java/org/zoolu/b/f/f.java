package org.zoolu.b.f;

import static org.zoolu.b.g.f.address;
import static org.zoolu.b.g.f.headers;
import static org.zoolu.b.g.f.messages;
import static org.zoolu.b.g.f.sip;

import java.util.Collections;

import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.zoolu.b.a.a;
import org.zoolu.b.a.b;
import org.zoolu.c.o;

/**
 * Stand-in for the outside SIP/SDP library: makes requests and responses.
 */
public class f {

    /**
     * A response to a received request; it goes out through the request's server transaction. A
     * 2xx to SUBSCRIBE grants the Expires asked for, or an hour, as JAIN-SIP requires.
     */
    public static e a(e request, int code, String reason, a contact) {
        Response response = sip(() -> messages.createResponse(code, (Request) request.message));
        sip(() -> {
            if (reason != null)
                response.setReasonPhrase(reason);
            ToHeader to = (ToHeader) response.getHeader(ToHeader.NAME);
            if (code > 100 && to.getTag() == null)
                to.setTag(o.hex());
            if (contact != null)
                response.setHeader(headers.createContactHeader(address(contact)));
            if (code / 100 == 2 && request.c("SUBSCRIBE"))
                response.setHeader(request.d("Expires") ? request.message.getHeader("Expires") : headers.createExpiresHeader(3600));
            return null;
        });
        e message = new e(response);
        message.serverTransaction = request.serverTransaction;
        return message;
    }

    /**
     * A request outside a dialog, to the URL of its To address, with the sender's contact here. A
     * NOTIFY says its subscription is active, as JAIN-SIP requires.
     */
    public static e a(org.zoolu.b.g.f provider, String method, a to, a from) {
        e request = a(provider, method, to.b, to, from, new a(provider.b(from.b.a())), provider.f(), org.zoolu.b.g.f.e(), null);
        if (method.equals("NOTIFY"))
            request.message.addHeader(sip(() -> headers.createSubscriptionStateHeader("active")));
        return request;
    }

    /**
     * A request with all its dialog fields given; toTag is null outside a dialog.
     */
    public static e a(org.zoolu.b.g.f provider, String method, b requestUri, a to, a from, a contact,
                      String callId, long cseq, String toTag) {
        Request request = sip(() -> messages.createRequest(org.zoolu.b.g.f.uri(requestUri), method,
                headers.createCallIdHeader(callId), headers.createCSeqHeader(cseq, method),
                headers.createFromHeader(address(from), o.hex()), headers.createToHeader(address(to), toTag),
                Collections.singletonList(provider.via()), headers.createMaxForwardsHeader(70)));
        if (contact != null)
            request.addHeader(headers.createContactHeader(address(contact)));
        return new e(request);
    }

    /**
     * An INVITE offering the given session description.
     */
    public static e a(org.zoolu.b.g.f provider, b requestUri, a to, a from, a contact, String sdp) {
        e invite = a(provider, "INVITE", requestUri, to, from, contact, provider.f(), org.zoolu.b.g.f.e(), null);
        invite.a("application/sdp", sdp);
        return invite;
    }
}
