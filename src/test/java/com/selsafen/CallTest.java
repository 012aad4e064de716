/*
 * Drives the dialer end to end under Robolectric against the OperatorServer that Harness owns.
 * Each test starts with user 1001 logged in and registered, and ends with Harness.stop. Outgoing
 * calls are checked for the INVITE headers, the microphone tone played back, call-log counting,
 * mute, DTMF and hang-up from either side. Refusal codes 520, 521 and 522 are checked for the
 * message each one raises. Incoming calls are rung by the server and then accepted, rejected or
 * cancelled. All waiting goes through Harness.waitFor, which idles the main looper while it polls.
 */
package com.selsafen;

import static com.selsafen.Harness.next;
import static com.selsafen.Harness.received;
import static com.selsafen.Harness.server;
import static com.selsafen.Harness.text;
import static com.selsafen.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.media.ToneGenerator;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jiotell.dialer.app.R;
import com.selsafen.calllog.CallLogStore;
import com.selsafen.sip.media.RtpPlayer;
import com.selsafen.ui2.DialerActivity;
import com.selsafen.ui2.IncomingCallActivity;
import com.selsafen.ui2.MainActivity;
import com.selsafen.utils.ProximityService;

import java.util.Properties;

import javax.sip.message.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

/**
 * Outgoing calls with audio through the far end, in-call controls, incoming calls.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /**
     * mainController is copied out of Harness right after registering, because Harness.next
     * replaces Harness.controller when the incoming-call screen opens; incomingCallAccepted still
     * needs this one to pause and resume the main screen.
     */
    MainActivity main;
    ActivityController<? extends Activity> mainController;

    @Before
    public void setUp() throws Exception {
        // reset has to come first: it points the provisioning addresses at the server, and
        // registered launches with them.
        Harness.reset();
        main = Harness.registered("1001");
        mainController = Harness.controller;
    }

    @After
    public void tearDown() {
        Harness.stop();
    }

    private void dial(String number) {
        ((EditText) main.findViewById(R.id.dailedNumber)).setText(number);
        main.findViewById(R.id.phone_dial).performClick();
    }

    private void connected() throws InterruptedException {
        waitFor("Connected", () -> text(main, R.id.statusMsg).equals("Connected"));
    }

    /**
     * Reads noOfTimes from the app's own call-log database for one number and flag, and returns 0
     * when no row matches. The tests use flag "1" for dialled calls and "2" for answered ones.
     */
    private static int count(String number, String flag) {
        CallLogStore store = new CallLogStore(RuntimeEnvironment.getApplication());
        store.open();
        Cursor row = store.query("select noOfTimes from contacts_log where contact_id=? and flag=?", new String[]{number, flag});
        int count = row.moveToFirst() ? row.getInt(0) : 0;
        row.close();
        return count;
    }

    @Test
    public void outgoingCallCarriesAudioBothWays() throws Exception {
        // Data row id "1" lets the phone_lookup query in Contacts turn 5551234 into Ann, so the
        // call screen shows the name above the number.
        Contacts.people.put("1", new String[]{"Ann", "5551234"});
        dial("5551234");
        assertTrue(text(main, R.id.phno).startsWith("Ann\n5551234"));
        connected();
        Request invite = received(Request.INVITE).get(1);
        // The header carries 310555, the opcode that LoginTest finds stored for a login with 555.
        assertEquals("opcode: 310555", invite.getHeader("opcode").toString().trim());
        assertEquals("mparam: " + DialerActivity.accountTemplateB, invite.getHeader("mparam").toString().trim());
        assertEquals("obver: 0", invite.getHeader("obver").toString().trim());
        // At 8000 samples a second, 4000 samples is half a second of played audio.
        waitFor("audio played back", () -> PlayedAudio.samples.get() > 4000);
        // The microphone tone fed in by Harness peaks at 8000, so a peak between 7000 and 9000
        // shows that it came back at about its own level.
        assertTrue("the 8000 tone comes back at its level", PlayedAudio.peak > 7000 && PlayedAudio.peak < 9000);
        // launch already took the SIP service's start off the queue, so the next started service
        // is the one the call started.
        assertEquals(ProximityService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        main.onCallEnd(null);
        waitFor("BYE", () -> received(Request.BYE).size() == 1);
        assertEquals(1, count("5551234", "1"));
        dial("5551234");
        connected();
        // Dialling the same number again adds to the existing row instead of adding a second row.
        assertEquals("one row, counted twice", 2, count("5551234", "1"));
    }

    @Test
    public void inCallControlsMuteSendDtmfAndHangUp() throws Exception {
        dial("5551234");
        connected();
        // Sound has to be flowing before mute is pressed, or the unchanged count below would prove
        // nothing.
        waitFor("sending", () -> server().echoedBytes.get() > 0);
        main.findViewById(R.id.call_mute).performClick();
        assertTrue(!RtpPlayer.transmitting);
        // The first pause lets packets already on the way arrive before the baseline is read; the
        // second, 800 ms long, must then pass with the count unchanged.
        Thread.sleep(600);
        long muted = server().echoedBytes.get();
        Thread.sleep(800);
        assertEquals("nothing sent while muted", muted, server().echoedBytes.get());
        main.findViewById(R.id.call_mute).performClick();
        waitFor("sending again", () -> server().echoedBytes.get() > muted);

        // The loudspeaker and Bluetooth buttons are only pressed here, to check that pressing them
        // leaves the call and the DTMF pad working.
        main.findViewById(R.id.call_loud).performClick();
        main.findViewById(R.id.call_bluetooth).performClick();
        main.findViewById(R.id.show_dtmf).performClick();
        View pad = main.findViewById(R.id.dtmf_Num_layout);
        assertEquals(View.VISIBLE, pad.getVisibility());
        pad.findViewById(R.id.num_five).performClick();
        pad.findViewById(R.id.num_hash).performClick();
        // Each key goes out as its own INFO, and the server keeps them in the order they came, so
        // the list reads [5, #].
        waitFor("INFO", () -> server().dtmf.size() == 2);
        assertEquals("[5, #]", server().dtmf.toString());
        assertEquals("5#", text(main, R.id.dailedNumber_dtmf));
        main.findViewById(R.id.show_dtmf).performClick();
        assertEquals(View.INVISIBLE, pad.getVisibility());

        // The call is muted again before hang-up so that the last step can check that mute does
        // not carry over into the next call.
        main.findViewById(R.id.call_mute).performClick();
        main.onCallEnd(null);
        waitFor("BYE", () -> received(Request.BYE).size() == 1);
        assertNotNull("dial pad back", main.findViewById(R.id.dailedNumber));
        // Ending the call stops the service that the call had started.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName().endsWith("ProximityService"));

        long before = server().echoedBytes.get();
        dial("5551234");
        connected();
        waitFor("voice on the call after a muted one", () -> server().echoedBytes.get() > before + 1000);
    }

    @Test
    public void farEndHangUpEndsCallScreen() throws Exception {
        dial("5551234");
        connected();
        server().hangUp();
        waitFor("dial pad back", () -> main.findViewById(R.id.dailedNumber) != null);
    }

    @Test
    public void refusalsWithReasons() throws Exception {
        dial("5551234");
        connected();
        main.onCallEnd(null);
        waitFor("BYE", () -> received(Request.BYE).size() == 1);
        // The next call for 1001 is refused with 522, which the app shows as a call-limit dialog.
        server().accounts.get("1001").times = 1;
        server().accounts.get("1001").code = 522;
        dial("5551234");
        waitFor("Call Limit Exceed!", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Call Limit Exceed!", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText());
        waitFor("dial pad back", () -> main.findViewById(R.id.dailedNumber) != null);
        // ProgressDialog extends AlertDialog, so progress dialogs are filtered out. Exactly one
        // refusal dialog shows that the call ended just before left no dialog of its own behind.
        assertEquals("one dialog after an ended call", 1, ShadowDialog.getShownDialogs().stream()
                .filter(shown -> shown instanceof AlertDialog && !(shown instanceof ProgressDialog)).count());

        int messages = received(Request.MESSAGE).size();
        Properties provisioning = (Properties) server().settings.clone();
        // With every opcode.310555 key removed, the settings fetch that follows code 521 finds
        // nothing for the opcode, and the app reports it as invalid.
        server().settings.keySet().removeIf(key -> key.toString().startsWith("opcode.310555."));
        server().accounts.get("1001").times = 1;
        server().accounts.get("1001").code = 521;
        dial("5551234");
        waitFor("Invalid opcode!", () -> "Invalid opcode!".equals(ShadowToast.getTextOfLatestToast()));
        server().settings.putAll(provisioning);
        server().accounts.get("1001").times = 1;
        server().accounts.get("1001").code = 521;
        dial("5551234");
        // One MESSAGE for the failed fetch and one for the retry after the settings are restored:
        // two more than before.
        waitFor("settings fetched again after a failed fetch", () -> received(Request.MESSAGE).size() == messages + 2);

        // The main screen has to show Registered again before the 520 case is dialled.
        waitFor("Registered", () -> text(main, R.id.statusMsg).equals("Registered"));
        server().accounts.get("1001").times = 1;
        server().accounts.get("1001").code = 520;
        dial("5551234");
        waitFor("Please Contact Administrator", () -> "Please Contact Administrator".equals(
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString()));
    }

    @Test
    public void dialPadRules() {
        EditText field = main.findViewById(R.id.dailedNumber);
        for (int key : new int[]{R.id.num_one, R.id.num_two, R.id.num_three})
            main.findViewById(key).performClick();
        assertEquals("123", field.getText().toString());
        // Index 2 is the third key pressed, so each digit plays its own DTMF tone.
        assertEquals(ToneGenerator.TONE_DTMF_3, ShadowToneGenerator.getPlayedTones().get(2).type());
        // With the cursor after "1", the 9 is inserted there instead of at the end.
        field.setSelection(1);
        main.findViewById(R.id.num_nine).performClick();
        assertEquals("1923", field.getText().toString());
        // Delete removes the character before the cursor, the 9, and leaves the cursor at 1.
        main.findViewById(R.id.backDelete).performClick();
        assertEquals("123", field.getText().toString());
        assertEquals(1, field.getSelectionStart());
        // With a selection, delete removes the selected "23" as a whole instead of one character.
        field.setSelection(1, 3);
        main.findViewById(R.id.backDelete).performClick();
        assertEquals("1", field.getText().toString());
        // A long press on 0 inserts "+", and a long press on delete clears the whole field.
        main.findViewById(R.id.num_zero).performLongClick();
        assertEquals("1+", field.getText().toString());
        main.findViewById(R.id.backDelete).performLongClick();
        assertEquals("", field.getText().toString());
        // The field is empty here, so 45 presses hit the 40-character limit and the last 5 are
        // dropped.
        for (int k = 0; k < 45; k++)
            main.findViewById(R.id.num_eight).performClick();
        assertEquals(40, field.getText().length());
    }

    /**
     * The server calls 1001 from 5550001. The incoming-call screen is opened as Android would open
     * it, the main screen must show the ringing status, and the ringtone player must be playing;
     * it can start only because reset gave the default ringtone a duration.
     */
    private IncomingCallActivity ring() throws Exception {
        server().callUser("1001", "5550001");
        IncomingCallActivity incoming = next(IncomingCallActivity.class);
        waitFor("ringing at the caller", () -> text(main, R.id.statusMsg).equals("Incoming call..."));
        assertTrue(shadowOf(DialerActivity.getMediaEngine().mediaPlayer).getState() == ShadowMediaPlayer.State.STARTED);
        return incoming;
    }

    @Test
    public void incomingCallAccepted() throws Exception {
        ring();
        // The main screen is paused, as it is when the incoming-call screen covers it, and resumed
        // later to check the call controls.
        mainController.pause();
        IncomingCallActivity.instance.onAcceptClick(null);
        waitFor("answered", () -> server().callStatus == 200);
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(DialerActivity.getMediaEngine().mediaPlayer).getState());
        // An answered call is logged under flag "2".
        assertEquals(1, count("5550001", "2"));
        mainController.resume();
        assertEquals(View.VISIBLE, main.findViewById(R.id.afterDialRow).getVisibility());
        assertEquals("5550001", text(main, R.id.dailedNumber));
        waitFor("audio played back", () -> PlayedAudio.samples.get() > 4000);
        server().hangUp();
        waitFor("call ended", () -> main.findViewById(R.id.afterDialRow).getVisibility() != View.VISIBLE);
    }

    @Test
    public void incomingCallRejected() throws Exception {
        IncomingCallActivity incoming = ring();
        incoming.onRejectClick(null);
        // Rejecting the call refuses it with 486, and the incoming-call screen closes.
        waitFor("refused", () -> server().callStatus == 486);
        assertTrue(incoming.isFinishing());
    }

    @Test
    public void incomingCallCancelledByCaller() throws Exception {
        IncomingCallActivity incoming = ring();
        // When the caller cancels, the screen closes, the ringtone stops and the call ends with
        // 487.
        server().cancel();
        waitFor("screen closed", incoming::isFinishing);
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(DialerActivity.getMediaEngine().mediaPlayer).getState());
        assertEquals(487, server().callStatus);
    }
}
