package org.zoolu.a;

import java.util.Vector;

/**
 * Stand-in for the outside SIP/SDP library: session description tools.
 */
public class e {

    /**
     * The local description cut down to the media types and formats that the remote one also
     * offers; rtpmap and fmtp fields of dropped formats go with them.
     */
    public static i a(i local, i remote) {
        i product = new i(local.b, local.c, local.d, local.e);
        for (c media : local.g) {
            c other = remote.a(media.a.a());
            if (other == null)
                continue;
            Vector<String> formats = new Vector<String>(media.a.c());
            formats.retainAll(other.a.c());
            Vector<a> attributes = new Vector<a>();
            for (a attribute : media.attributes)
                if (!(attribute.name.equals("rtpmap") || attribute.name.equals("fmtp"))
                        || formats.contains(attribute.value.split(" ")[0]))
                    attributes.add(attribute);
            product.a(new c(new d(media.a.media, media.a.port, media.a.transport, formats), media.connection, attributes));
        }
        return product;
    }
}
