/*
 * Sends one request in a JAIN-SIP client transaction, sends it once more with a digest after a 401
 * or 407 when a user is set, and reports provisional, success, failure and timeout results to its
 * listener until done.
 */
package org.zoolu.b.h;

import static org.zoolu.b.g.f.sip;

import gov.nist.javax.sip.clientauthutils.UserCredentials;

import javax.sip.ClientTransaction;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.zoolu.b.f.e;

/**
 * Stand-in for the outside SIP/SDP library: a client transaction over JAIN-SIP. Given credentials,
 * it answers one 401 or 407 challenge with a digest and sends the request again.
 */
public class h {
    /**
     * T1 in milliseconds; a transaction without a final response times out after 64 T1.
     */
    public static int retransmitTimer = 500;

    final org.zoolu.b.g.f provider;
    final e request;
    final i listener;
    public ClientTransaction transaction;
    private String user;
    private String password;
    private boolean challenged;
    private boolean done;

    public h(org.zoolu.b.g.f provider, e request, i listener) {
        this.provider = provider;
        this.request = request;
        this.listener = listener;
    }

    public void authenticate(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public UserCredentials credentials() {
        return new UserCredentials() {
            public String getUserName() { return user; }
            public String getPassword() { return password; }
            public String getSipDomain() { return null; }
        };
    }

    /**
     * Sends the request.
     */
    public void a() {
        send(sip(() -> provider.provider.getNewClientTransaction(provider.route((Request) request.message))));
    }

    private void send(ClientTransaction next) {
        transaction = next;
        next.setApplicationData(this);
        sip(() -> {
            next.setRetransmitTimer(retransmitTimer);
            next.sendRequest();
            return null;
        });
    }

    /**
     * Terminates: later responses are not reported.
     */
    public void b() {
        done = true;
    }

    public synchronized void received(e response) {
        int code = ((Response) response.message).getStatusCode();
        if (done || listener == null)
            return;
        if (code < 200) {
            listener.a(this, response);
        } else if ((code == 401 || code == 407) && user != null && !challenged) {
            challenged = true;
            send(sip(() -> provider.authentication.handleChallenge((Response) response.message, transaction, provider.provider, 5)));
        } else {
            done = true;
            if (code < 300)
                listener.b(this, response);
            else
                listener.c(this, response);
        }
    }

    public synchronized void timedOut() {
        if (!done && listener != null) {
            done = true;
            listener.a(this);
        }
    }
}
