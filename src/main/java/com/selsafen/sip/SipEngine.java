/*
 * IntentService that owns the SIP agent. The constructor builds the agent on the local address and
 * a free port and passes it the MESSAGE, SUBSCRIBE and NOTIFY method names with their listeners.
 * onCreate publishes the instance through a static field that the listeners read. register()
 * rebuilds the registration, call session and call watcher from the saved profile. broadcastStatus
 * sends numeric statuses to the UI and follows some of them with a delayed 1000. updatePhoneStatus
 * writes a contact's status into phone_book.
 */
package com.selsafen.sip;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;

import com.selsafen.calllog.CallLogStore;
import com.selsafen.profile.UserProfile;
import com.selsafen.sip.events.NullTransportListener;
import com.selsafen.ui2.DialerActivity;
import com.selsafen.utils.NetworkUtils;

import java.util.Locale;

import org.zoolu.b.c.h;
import org.zoolu.b.g.c;
import org.zoolu.b.g.f;

public class SipEngine extends IntentService {
    public static SipEngine getInstance() {
        return instance;
    }

    public SipEngine() {
        super("SIPSERVICE");
        className = SipEngine.class.getName();
        profile = null;
        sipAgent = null;
        callWatcher = null;
        handler = null;
        cursor = null;
        messageListener = null;
        sipListener = null;
        subscribeListener = null;
        callSession = null;
        statusIntent = null;
        notificationManager = null;
        launchIntent = null;
        callLog = new CallLogStore(this);
        handler = new Handler();
        String ip = NetworkUtils.getLocalIpAddress();
        // If no local address is found, the agent falls back to 127.0.0.1.
        if (ip == null || ip.equals(""))
            ip = "127.0.0.1";
        // This changes the process-wide default locale. Any exception is ignored.
        try {Locale.setDefault(new Locale("en", "us"));
        } catch (Exception e) {
        }
        sipAgent = new f(ip, NetworkUtils.getFreePort());
        messageListener = new MessageHandler(this, sipAgent);
        sipAgent.a(new c("MESSAGE"), messageListener);
        sipAgent.a(new c("SUBSCRIBE"), subscribeListener = new SubscribeListener());
        sipAgent.a(new c("NOTIFY"), new PresenceListener());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this runs, which is why the SUBSCRIBE listener checks for
        // it.
        instance = this;
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        statusIntent = new Intent(DialerActivity.broadcastAction);
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        // Returning without calling super means intents never reach onHandleIntent. START_STICKY
        // asks the system to restart the service if it is killed.
        return START_STICKY;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }

    public void shutdown() {
        if (sipAgent != null)
            sipAgent.a();
        try {
            // Any exception from stopForeground is ignored, so shutdown always returns normally.
            stopForeground(true);
        } catch (Exception e) {
        }
        return;
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
        return;
    }

    public static RegistrationListener getRegistration() {
        return currentRegistration;
    }

    /**
     * Re-reads the settings on every call and tears down the previous call watcher and
     * registration before building new ones.
     */
    public void register() {
        profile = DialerActivity.loadAccountSettings(getApplicationContext());
        if (profile.outBoundEnabled) {
            org.zoolu.b.a.b outServer = new org.zoolu.b.a.b(profile.outBoundHost, profile.outBoundPort);
            sipAgent.a(outServer);
        }
        // The old call watcher and registration are torn down before the new ones are built.
        if (callWatcher != null) {
            callWatcher.a();
            callWatcher = null;
        }
        if (currentRegistration != null) {
            RegistrationListener registration = currentRegistration;
            if (registration.registration != null)
                registration.registration.b();
        }
        // This call runs whether or not outbound is enabled.
        org.zoolu.b.a.b outServer = new org.zoolu.b.a.b(profile.outBoundHost, profile.outBoundPort);
        sipAgent.a(outServer);
        RegistrationListener registration;
        currentRegistration = registration = new RegistrationListener(this, sipAgent);
        // This sets the static flag through the instance, undoing any earlier shutdown before the
        // new registration starts.
        registration.stopped = false;
        // The listener is passed as its own registration's callback, so results return to
        // RegistrationListener.a(String) and a(h).
        registration.registration = new h(registration.sipAgent, registration.serverAddress, registration.contactUri, registration.userUri, registration.profile.userName, registration.profile.realm, registration.profile.password, registration);
        registration.registration.u = registration.profile.opCode;
        registration.registration.a();
        // Each register builds a new CallSession, which loads the profile again, and a new watcher
        // around it.
        callSession = new CallSession(this, sipAgent);
        callWatcher = new org.zoolu.b.c.d(sipAgent, callSession);
        return;
    }

    /**
     * The same Intent is reused, so each call overwrites its status extra. synchronized keeps two
     * broadcasts from interleaving that put and send.
     */
    public synchronized void broadcastStatus(int status) {
        statusIntent.putExtra("status", status);
        sendBroadcast(statusIntent);
        // For 2004, 2003, 2002 and 2007, a thread waits 5000 ms and then broadcasts 1000. For
        // example, hangUp sends 2002 and 1000 follows about five seconds later. An interrupt skips
        // the follow-up.
        if (status == 2004 || status == 2003 || status == 2002 || status == 2007)
            (new Thread() {

                @Override
                public final void run() {
                    try {
                        Thread.sleep(5000L);
                        broadcastStatus(1000);
                    } catch (InterruptedException interruptedexception) {
                    }
                }
            }).start();
    }

    public void sendOpcode(String opCode) {
        // null is passed where register passes the outbound server, before the text goes out
        // through MessageHandler.
        sipAgent.a((org.zoolu.b.a.b) null);
        messageListener.sendText(opCode, "opcode");
    }

    public void updatePhoneStatus(String no, String status) {
        ContentValues contentvalues = new ContentValues();
        contentvalues.put("status", status);
        callLog.open();
        // Rows whose phno equals no get the new status, and the helper is closed afterwards. If no
        // row matches, nothing changes.
        callLog.update("phone_book", contentvalues, "phno=?", new String[]{no});
        callLog.helper.close();
    }

    Handler handler;
    static SipEngine instance = null;
    String className;
    UserProfile profile;
    private f sipAgent;
    org.zoolu.b.c.d callWatcher;
    Cursor cursor;
    MessageHandler messageListener;
    NullTransportListener sipListener;
    SubscribeListener subscribeListener;
    public CallSession callSession;
    Intent statusIntent;
    NotificationManager notificationManager;
    Intent launchIntent;
    CallLogStore callLog;
  public static String AUTO_LOGIN_KEY = "user_autologin";

    public static RegistrationListener currentRegistration =null;
}
