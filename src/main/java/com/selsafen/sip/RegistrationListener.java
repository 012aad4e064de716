/*
 * Builds the server address, URIs and credentials for one registration from the saved profile, and
 * turns registration results into status broadcasts. SipEngine.register creates it, attaches the
 * registration field and starts it. The static flags stopped and reported are shared by every
 * instance.
 */
package com.selsafen.sip;

import android.database.Cursor;

import com.selsafen.calllog.CallLogStore;
import com.selsafen.profile.UserProfile;
import com.selsafen.ui2.DialerActivity;

import java.util.ArrayList;

import org.zoolu.b.a.b;
import org.zoolu.b.c.h;
import org.zoolu.b.c.i;
import org.zoolu.b.e.m;
import org.zoolu.b.g.f;

public final class RegistrationListener implements i {
    public static ArrayList subscribers;
    /**
     * This is static, so shutdown on any instance sets it. SipEngine.register clears it again.
     */
    public static boolean stopped = false;

    public RegistrationListener(SipEngine sipEngine, f provider) {
        registration = null;
        profile = null;
        engine = null;
        sipAgent = null;
        serverAddress = null;
        contactUri = null;
        userUri = null;
        callLog = null;
        cursor = null;
        engine = sipEngine;
        sipAgent = provider;
        profile = DialerActivity.loadAccountSettings(engine.getApplicationContext());
        serverAddress = new b(profile.host, profile.port);
        contactUri = new org.zoolu.b.a.a((new StringBuilder()).append(profile.userName).append("@").append(profile.host).toString());
        userUri = new org.zoolu.b.a.a((new StringBuilder()).append(profile.userName).append("@").append(profile.host).toString());
        try {
            // An authUser of three characters or fewer gets userName prefixed. For example,
            // userName "1001" with authUser "12" gives "100112". A null authUser throws, the
            // exception is caught, and both URIs stay as built.
            if (profile.authUser.length() <= 3) {
                profile.authUser = (new StringBuilder(String.valueOf(profile.userName))).append(profile.authUser).toString();
            }
            userUri.a = profile.authUser;
            contactUri.a = profile.authUser;
        } catch (Exception e) {
        }
        callLog = new CallLogStore(engine);
    }

    /**
     * Sends an offline NOTIFY to each known online contact, then stops the call watcher and
     * unregisters with an expiry of 0.
     */
    public void shutdown() {
        for (int i = 0; i < PresenceListener.onlineContacts.size(); i++) {
            // Each listed contact is addressed at profile.host, and the NOTIFY carries an Event
            // header of offline.
            org.zoolu.b.a.a uri = new org.zoolu.b.a.a(new b(PresenceListener.onlineContacts.get(i).toString(), profile.host));
            org.zoolu.b.a.a from = new org.zoolu.b.a.a(new b(profile.userName, profile.host));
            org.zoolu.b.f.e notifyMessage = org.zoolu.b.f.f.a(sipAgent, "NOTIFY", uri, from);
            m eventHeader = new m("Event", "offline");
            notifyMessage.a(eventHeader, false);
            // A NOTIFY is built for every contact but sent only when sipAgent is non-null.
            if (sipAgent != null) {
                sipAgent.sendMessage(notifyMessage);
            }
        }

        stopped = true;
        SipEngine.getInstance().callWatcher.a();
        if (registration != null) {
            registration.a(0);
        }
    }

    /**
     * This is set only by the success callback, and neither that callback nor shutdown clears it.
     * Once it is true, failure messages produce no broadcast.
     */
    public static boolean reported = false;

    @Override
    public void a(String failMessage) {
        if (!reported) {
            // "404 Not Found" or "403 Forbidden" gives 403. Otherwise "520" gives 2016, "521"
            // gives 2018, "522" gives 2017 and "Timeout" gives 2019. Any other text broadcasts
            // nothing. The tests use contains, so the first substring match decides.
            if (!failMessage.contains("404 Not Found") && !failMessage.contains("403 Forbidden")) {
                if (failMessage.contains("520")) {
                    engine.broadcastStatus(2016);
                } else if (failMessage.contains("521")) {
                    engine.broadcastStatus(2018);
                } else if (failMessage.contains("522")) {
                    engine.broadcastStatus(2017);
                } else if (failMessage.contains("Timeout")) {
                    engine.broadcastStatus(2019);
                }
            } else {
                engine.broadcastStatus(403);
            }
        }
    }

    @Override
    public void a(h agent) {
        reported = true;
        // After shutdown, agent.b() is called on the reporting agent. Otherwise 1000 is broadcast
        // only when no call is active, which needs engine.callSession to be set.
        if (stopped) {
            agent.b();
        } else if (!engine.callSession.isActive()) {
            engine.broadcastStatus(1000);
        }
    }

    h registration;
    UserProfile profile;
    SipEngine engine;
    f sipAgent;
    b serverAddress;
    org.zoolu.b.a.a contactUri;
    org.zoolu.b.a.a userUri;
    CallLogStore callLog;
    Cursor cursor;

    static {
        subscribers = new ArrayList();
    }
}
