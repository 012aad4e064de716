/*
 * Answers incoming MESSAGE requests and sends opcode messages that alternate between a secondary
 * and a primary server. Each incoming MESSAGE gets 200 OK, and its sender is remembered so that
 * repeats from the same sender can be told apart. Outgoing sends run as transactions with this
 * object as listener. Two callbacks reset toggle and pass the result to mainScreen or startScreen
 * depending on DialerActivity.autoLogin. The one-argument callback retries through the other
 * server once before reporting a timeout.
 */
package com.selsafen.sip;

import android.content.SharedPreferences;

import com.selsafen.calllog.CallLogStore;
import com.selsafen.profile.UserProfile;
import com.selsafen.ui2.DialerActivity;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.SipListener;
import com.selsafen.ui2.StartActivity;

import org.zoolu.b.a.b;
import org.zoolu.b.e.ac;
import org.zoolu.b.e.m;
import org.zoolu.b.f.e;
import org.zoolu.b.g.f;
import org.zoolu.b.g.g;
import org.zoolu.b.h.h;
import org.zoolu.b.h.i;

public final class MessageHandler implements g, i {
    String lastServer;
    /**
     * toggle is true right after a send to the secondary server. It is false after a send to the
     * primary server or once a response callback has run.
     */
    boolean toggle;
    SipEngine engine;
    f sipAgent;
    private org.zoolu.b.a.a opcodeUri;
    UserProfile profile;
    String lastSender;
    CallLogStore callLog;
    SipListener startScreen;
    SipListener mainScreen;
    SharedPreferences prefs;
    public static String gcmAndUrlKey = "gcm_and_url";
    public static boolean enabled = false;

    public MessageHandler(SipEngine sipEngine, f provider) {
        lastServer = null;
        toggle = false;
        engine = null;
        opcodeUri = null;
        profile = null;
        lastSender = "";
        // These screens are instances created directly here, separate from any activity the system
        // starts.
        startScreen = new StartActivity();
        mainScreen = new MainActivity();
        prefs = null;
        engine = sipEngine;
        sipAgent = provider;
        opcodeUri = new org.zoolu.b.a.a("opcode@voip.example");
    }

    @Override
    public final void a(f provider, e msg) {
        // Only requests whose p() text contains "MESSAGE" are answered. Other requests get no
        // reply here.
        if (msg.p().indexOf("MESSAGE") != -1) {
            provider.sendMessage(org.zoolu.b.f.f.a(msg, 200, "OK", msg.r().a()));
            // The first message always passes, because "".endsWith(x) is false for any non-empty
            // x. If lastSender is "1001" and the next sender is "1001", endsWith is true and no
            // store is created.
            if (!lastSender.endsWith(msg.E().a()) && msg.I() != null) {
                if (engine != null) {
                    callLog = new CallLogStore(engine);
                }
            }
            // This is updated for every MESSAGE, whether or not a store was created.
            lastSender = msg.E().a();
        }
    }

    @Override
    public final void a(h transaction) {
        try {
            // After a first send (toggle true, secondary server) this callback resends, which
            // targets the primary server and clears toggle. If that send also reaches this
            // callback, the screen gets onTimeout.
            if (toggle) {
                sendText(DialerActivity.fetchOpcode, "opcode");
            } else if (DialerActivity.autoLogin) {
                mainScreen.onTimeout();
            } else {
                startScreen.onTimeout();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public final void a(h transaction, e msg) {
    }

    @Override
    public final void b(h transaction, e msg) {
        // The transaction is handled via transaction.b() before the screen sees the message.
        // Screen exceptions are ignored.
        transaction.b();
        toggle = false;
        try{
            if (DialerActivity.autoLogin) {
                mainScreen.onEvent(msg);
            } else {
                startScreen.onEvent(msg);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public final void c(h transaction, e msg) {
        try{
            toggle = false;
            if (DialerActivity.autoLogin) {
                mainScreen.onRefused();
            } else {
                startScreen.onRefused();
            }
        } catch (Exception e) {
        }
    }

    public final void sendText(String opcode, String body) {
        // The first call targets secondaryServerAddress and sets toggle. The next call targets
        // primaryServerAddress and clears it, and so on.
        if (!toggle)
        {
             lastServer = DialerActivity.secondaryServerAddress;
             toggle = true;
        }else
        {
            lastServer = DialerActivity.primaryServerAddress;
            toggle = false;
        }
        org.zoolu.b.a.a toUri = new org.zoolu.b.a.a(new b(opcode, lastServer));
        f provider = sipAgent;
        org.zoolu.b.a.a fromUri = opcodeUri;
        b requestUrl = toUri.b;
        String callId = provider.f();
        provider.g();
        e msg = org.zoolu.b.f.f.a(provider, "MESSAGE", requestUrl, toUri, fromUri, null, callId, f.e(), null);
        // The message carries an OPCODE header, a text/plain body, obver "out0" and os "android".
        // The body is "opcode" when sent from SipEngine.sendOpcode.
        msg.a(new ac("OPCODE"));
        msg.a("text/plain", body);
        msg.a(new m("obver", "out0"), false);
        msg.a(new m("os", "android"), false);
        h transaction = new h(sipAgent, msg, this);
        // Results come back to this object's a(h), b(h, e) and c(h, e).
        transaction.a();
    }

}
