package org.zoolu.b.d;

import static org.zoolu.b.g.f.sip;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.message.Request;

/**
 * Stand-in for the outside SIP/SDP library: the dialog of a call, over a JAIN-SIP dialog.
 */
public class c {
    final org.zoolu.b.g.f provider;
    public final Dialog dialog;

    public c(org.zoolu.b.g.f provider, Dialog dialog) {
        this.provider = provider;
        this.dialog = dialog;
    }

    /**
     * Sends a request made in this dialog, in a transaction of its own.
     */
    public void a(org.zoolu.b.f.e request) {
        sip(() -> {
            ClientTransaction transaction = provider.provider.getNewClientTransaction((Request) request.message);
            dialog.sendRequest(transaction);
            return null;
        });
    }
}
