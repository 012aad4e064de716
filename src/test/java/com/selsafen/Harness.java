/*
 * Static helpers shared by the Robolectric tests. server() builds the OperatorServer once and
 * reuses it across tests. reset() must run before each test: it points provisioning at that
 * server, clears the app's statics, the contacts and the audio counters, and installs a paced
 * microphone source. launch, login, next and registered take the app through start-up as Android
 * would, keeping the last activity's controller. waitFor polls while idling the main looper, and
 * stop ends the activity and the SIP agent after each test.
 */
package com.selsafen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.jiotell.dialer.app.R;
import com.selsafen.sip.PresenceListener;
import com.selsafen.sip.RegistrationListener;
import com.selsafen.sip.SipEngine;
import com.selsafen.sip.media.RtpPlayer;
import com.selsafen.ui2.DialerActivity;
import com.selsafen.ui2.IncomingCallActivity;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.StartActivity;

import java.net.DatagramSocket;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.sip.message.Request;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowAudioRecord;

import standin.OperatorServer;

/**
 * Plays the phone's part for the tests: starts the operator stand-in once, points the app at it,
 * creates the service and activities the app starts, and feeds the microphone a paced tone.
 */
final class Harness {
    /**
     * Static, so every test class uses the same server instance.
     */
    static OperatorServer server;
    /**
     * Set only by next and cleared by stop.
     */
    static ActivityController<? extends Activity> controller;

    static OperatorServer server() {
        try {
            // A failure is rethrown unchecked so that callers need not declare it.
            if (server == null)
                server = new OperatorServer("stubs/operator.properties");
            return server;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Points both provisioning addresses at the stand-in, shortens SIP timers to 64 x 50 ms and
     * clears what the app keeps in statics between runs.
     */
    static void reset() throws Exception {
        // After server() the field is non-null, which the following lines and received depend on.
        DialerActivity.primaryServerAddress = DialerActivity.secondaryServerAddress = server().address;
        server.requests.clear();
        server.answers.clear();
        server.dtmf.clear();
        // Code 0 undoes the refusal codes that earlier tests set on both accounts.
        server.accounts.get("1001").code = server.accounts.get("1002").code = 0;
        // With 64 x 50 ms = 3.2 s, a transaction gives up well inside the 15 s that waitFor
        // allows.
        org.zoolu.b.h.h.retransmitTimer = 50;
        DialerActivity.autoLogin = false;
        DialerActivity.pendingList.clear();
        RegistrationListener.reported = false;
        MainActivity.pendingState = "1";
        MainActivity.loadingAfterReset = MainActivity.loadingAfterTimeout = false;
        PresenceListener.onlineContacts.clear();
        RtpPlayer.transmitting = true;
        IncomingCallActivity.instance = null;
        // The provider is registered again on every reset, and the people map is emptied, so no
        // contact carries over from one test to the next.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Contacts.people.clear();
        // This gives the default ringtone a 30000 ms duration and no preparation delay;
        // ShadowMediaPlayer needs media info for a source before it can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Settings.System.DEFAULT_RINGTONE_URI),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        PlayedAudio.samples.set(0);
        PlayedAudio.peak = 0;
        // The microphone gets a 440 Hz sine of amplitude 8000 sampled at 8000 Hz. sample keeps
        // counting across reads, so the wave runs on without a break.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            long sample;

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                for (int k = 0; k < size; k++, sample++)
                    buffer[offset + k] = (short) (8000 * Math.sin(sample * 2 * Math.PI * 440 / 8000));
                try {
                    // size samples at 8000 a second take size / 8 ms, so a read of 160 samples
                    // sleeps 20 ms and the tone arrives in real time.
                    Thread.sleep(size / 8);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
    }

    /**
     * Closes the activity opened last, as the phone does when the app stops, ends a call still
     * running, then stops the SIP agent.
     */
    static void stop() {
        // pause, stop and destroy run in the order the phone uses when the app goes away.
        if (controller != null)
            controller.pause().stop().destroy();
        controller = null;
        SipEngine engine = SipEngine.getInstance();
        // The engine is null when the test never launched the app, and then there is nothing to
        // shut down.
        if (engine == null)
            return;
        // A call that is still active is hung up before the engine shuts down.
        if (engine.callSession != null && engine.callSession.isActive())
            engine.callSession.hangUp();
        engine.shutdown();
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Each condition gets 15 s. Every pass idles the main looper so that posted UI work runs,
        // then sleeps 20 ms so that background threads can move on.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle runs whatever the step that met the condition posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Launches the app as the phone does: its launcher activity, then the service it starts.
     */
    static StartActivity launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // This checks that the manifest's launcher entry is StartActivity.
        assertEquals(StartActivity.class.getName(), launcher.getComponent().getClassName());
        StartActivity start = Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
        // During setup StartActivity starts the SIP service, which Robolectric only records, so it
        // is created and started here from that recorded intent, with flags 0 and start id 1.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(SipEngine.class, service).create().startCommand(0, 1);
        return start;
    }

    static List<Request> received(String method) {
        // This reads the field directly, so reset or server() must already have run.
        return server.requests.stream().filter(r -> r.getMethod().equals(method)).collect(Collectors.toList());
    }

    /**
     * An address on loopback where nothing answers.
     */
    static String silentAddress() throws Exception {
        // The ephemeral port is freed when the socket closes on return, so nothing is listening
        // there afterwards.
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return "127.0.0.1:" + socket.getLocalPort();
        }
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void login(StartActivity start, String opcode, String user, String password) {
        type(start, R.id.opTxt, opcode);
        type(start, R.id.username, user);
        type(start, R.id.password, password);
        start.findViewById(R.id.opButton).performClick();
    }

    /**
     * Opens, as Android would, the activity that the app started last; its controller is kept.
     */
    static <T extends Activity> T next(Class<T> type) throws InterruptedException {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // This waits until the app has asked for an activity, then takes that request off the
        // queue and checks that it is the expected class.
        waitFor(type.getSimpleName() + " started", () -> app.peekNextStartedActivity() != null);
        Intent intent = app.getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume; the new controller replaces the one kept before,
        // which is the one stop will end.
        ActivityController<T> started = Robolectric.buildActivity(type, intent).setup();
        controller = started;
        return started.get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Logs in with opcode 555 as the given user and waits until the main screen shows "Registered".
     */
    static MainActivity registered(String user) throws Exception {
        StartActivity start = launch();
        login(start, "555", user, "secret" + user);
        MainActivity main = next(MainActivity.class);
        waitFor("Registered", () -> text(main, R.id.statusMsg).equals("Registered"));
        return main;
    }
}
