/*
 * Exercises the main screen's other screens and exits, each test starting from a session
 * registered as 1001 through Harness.registered and ending with Harness.stop. Screens the main
 * screen opens are reached with next, filled through their ListView shadows and clicked. Results
 * travel back through result, which replays the pending start-for-result request into the main
 * screen. Test data comes from CallLogStore rows and the Contacts people map. Effects are read
 * from the dial field, shared preferences, stopped services, the killed-process flag and, for the
 * booster, the PlayedAudio counters that record what reaches AudioTrack.
 */
package com.selsafen;

import static com.selsafen.Harness.next;
import static com.selsafen.Harness.server;
import static com.selsafen.Harness.text;
import static com.selsafen.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jiotell.dialer.app.R;
import com.selsafen.calllog.CallLogStore;
import com.selsafen.sip.SipEngine;
import com.selsafen.ui2.DialerActivity;
import com.selsafen.ui2.ListCDR;
import com.selsafen.ui2.ListCallLogs;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.SettingsPreferenceActivity;
import com.selsafen.ui2.StartActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

/**
 * Call history, CDR list, contacts, settings, volume booster, sign-out and exit.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The registered main screen, set anew in setUp for each test.
     */
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        Harness.reset();
        main = Harness.registered("1001");
    }

    @After
    public void tearDown() {
        Harness.stop();
    }

    /**
     * The dial field that history and contact picks fill and that the booster test dials from.
     */
    private EditText field() {
        return main.findViewById(R.id.dailedNumber);
    }

    /**
     * Hands the result of the activity the main screen started back to it, as Android does.
     */
    private void result(int code, Intent data) {
        // Consumes the pending start-for-result request, so each call must follow exactly one such
        // start. The request's own intent is handed back with the given code and data.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(request.intent, code, data);
    }

    @Test
    public void historyShowsCountsAndPickingFillsTheField() throws Exception {
        CallLogStore store = new CallLogStore(main);
        // Ann is inserted first and Unknown second. The list is expected to show the later row
        // first and to label Ann's row as Ann(2). Its date must have the shape two digits/two
        // digits/four digits, and its time two digits:two digits.
        store.insertLog("5551234", "1", "2", "Ann", "127.0.0.1", "00.00");
        store.insertLog("5550001", "2", "1", "Unknown", "127.0.0.1", "0:0");
        main.onCallHistoryClick(null);
        ListCallLogs history = next(ListCallLogs.class);
        ListView list = history.getListView();
        shadowOf(list).populateItems();
        assertEquals("Unknown", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals("Ann(2)", ((TextView) list.getChildAt(1).findViewById(R.id.name)).getText().toString());
        assertTrue(((TextView) list.getChildAt(1).findViewById(R.id.call_date)).getText().toString().matches("\\d\\d/\\d\\d/\\d{4}"));
        assertTrue(((TextView) list.getChildAt(1).findViewById(R.id.call_Time)).getText().toString().matches("\\d\\d:\\d\\d"));
        assertNotNull(((ImageView) list.getChildAt(1).findViewById(R.id.logo)).getDrawable());
        // Clicking Ann's row must finish the history screen with a result. Its code and intent are
        // fed back so the main screen puts Ann's number in the field.
        shadowOf(list).performItemClick(1);
        assertTrue(history.isFinishing());
        result(shadowOf(history).getResultCode(), shadowOf(history).getResultIntent());
        assertEquals("5551234", field().getText().toString());
    }

    @Test
    public void cdrListShowsEachCallWithDuration() throws Exception {
        CallLogStore store = new CallLogStore(main);
        // The value 62.05 is expected to show as 01:02:05, which reads it as 62 minutes 5 seconds:
        // 62 minutes is 1 hour 2 minutes, plus 5 seconds.
        store.insertLog("5551234", "1", "1", "Ann", "127.0.0.1", "62.05");
        // onSettingsClick opens the CDR list, not the settings screen.
        main.onSettingsClick(null);
        ListCDR cdr = next(ListCDR.class);
        ListView list = cdr.getListView();
        shadowOf(list).populateItems();
        assertEquals("Ann", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals("5551234", ((TextView) list.getChildAt(0).findViewById(R.id.number)).getText().toString());
        assertEquals("01:02:05", ((TextView) list.getChildAt(0).findViewById(R.id.call_sec)).getText().toString());
    }

    @Test
    public void contactsPickAndAdd() {
        // Contact 7 has a formatted number and contact 8 none. The three picks cover a cancel, a
        // contact without a number, and one whose number must be reduced to digits.
        Contacts.people.put("7", new String[]{"Ann", "+1 (555) 010"});
        Contacts.people.put("8", new String[]{"Bob", null});
        field().setText("999");
        main.onContactClick(null);
        result(Activity.RESULT_CANCELED, null);
        assertEquals("cancelled pick keeps the field", "999", field().getText().toString());
        main.onContactClick(null);
        result(Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "8")));
        // A picked contact with a null number empties the field instead of keeping 999.
        assertEquals("no number", "", field().getText().toString());
        main.onContactClick(null);
        result(Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "7")));
        // "+1 (555) 010" becomes 1555010: the plus sign, spaces and brackets are dropped.
        assertEquals("1555010", field().getText().toString());

        // Adding a contact must start an insert intent carrying the field's current number as its
        // phone extra.
        main.onContactadd(null);
        Intent insert = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("1555010", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    @Test
    public void settingsScreenTogglesEffectsWithSummaries() throws Exception {
        // Builds the options menu into a RoboMenu to check that the settings item is visible
        // before clicking it through the shadow.
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_settings).isVisible());
        shadowOf(main).clickMenuItem(R.id.action_settings);
        SettingsPreferenceActivity settings = next(SettingsPreferenceActivity.class);
        // The preferences live in a PreferenceFragment placed in android.R.id.content, so they are
        // looked up there rather than on the activity.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        CheckBoxPreference echo = (CheckBoxPreference) fragment.findPreference("echo");
        // Starting state: echo is checked with the summary Enabled, and optimization shows
        // Optimization 1.
        assertEquals("Enabled", echo.getSummary());
        assertEquals("Optimization 1", fragment.findPreference("optimization").getSummary());
        ListView list = fragment.getView().findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        // Row 1 is the echo checkbox and row 0 opens the optimization choices. Clicking echo must
        // store false and switch its summary to the unchecked text.
        shadowOf(list).performItemClick(1);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("echo", true));
        assertEquals("Select AcousticEchoCanceler", echo.getSummary());
        shadowOf(list).performItemClick(0);
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
        shadowOf(choices).populateItems();
        // Choosing index 2 is expected to end with the summary Optimization 2.
        shadowOf(choices).performItemClick(2);
        // The preference posts the dismissal to the dialog's window, which Robolectric never runs.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Runs the work left on the main looper after the dismissal, before the summary is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Optimization 2", fragment.findPreference("optimization").getSummary());
    }

    @Test
    public void speakerBoosterIsStoredAndAppliedToDecodedAudio() throws Exception {
        main.onSettingsPad(main.findViewById(R.id.phone_dial));
        CheckBox speaker = ShadowDialog.getLatestDialog().findViewById(R.id.checkbox_SpkBooster);
        SeekBar level = ShadowDialog.getLatestDialog().findViewById(R.id.seek_spk_volume);
        // The volume bar starts disabled, and ticking the booster enables it. setProgress does not
        // fire onStopTrackingTouch, so that call is made by hand, and the level is saved at that
        // point.
        assertFalse(level.isEnabled());
        speaker.performClick();
        assertTrue(level.isEnabled());
        level.setProgress(1000);
        shadowOf(level).getOnSeekBarChangeListener().onStopTrackingTouch(level);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        assertTrue(prefs.getBoolean(DialerActivity.prefSpkBooster, false));
        // The level is stored as a string, not an int.
        assertEquals("1000", prefs.getString(DialerActivity.prefSpkVolume, null));

        field().setText("5551234");
        main.findViewById(R.id.phone_dial).performClick();
        // Dialing makes the app decode and play audio. The wait needs more than 4000 samples
        // written before the peak is checked.
        waitFor("audio played back", () -> PlayedAudio.samples.get() > 4000);
        // A tone of amplitude 8000 doubled by the booster at level 1000 gives 16000. The bounds
        // allow 2000 either way.
        assertTrue("8000 tone doubled", PlayedAudio.peak > 14000 && PlayedAudio.peak < 18000);
    }

    @Test
    public void signOutAskedNoStaysAskedYesGoesToLogin() throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_signout);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // Choosing sign-out already stores an empty host, before the dialog is answered.
        assertEquals("", prefs.getString(DialerActivity.prefUserHost, null));
        // No must keep the main screen open. The looper is idled first so that any posted finish
        // would have run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.isFinishing());

        shadowOf(main).clickMenuItem(R.id.action_signout);
        // Yes must finish the screen, turn autologin off, stop the SipEngine service and start
        // StartActivity, which next then has to find.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        assertFalse(prefs.getBoolean(DialerActivity.prefUserAutologin, true));
        assertEquals(SipEngine.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        next(StartActivity.class);
    }

    @Test
    public void exitUnregistersAndStopsTheService() throws Exception {
        // Exiting this way involves no dialog click, unlike the back-press exit. It must still
        // clear 1001's contact at the server, kill the process and stop the SipEngine service.
        main.onExistsClick(null);
        waitFor("unregistered", () -> server().accounts.get("1001").contact == null);
        waitFor("process ended", () -> ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(SipEngine.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }
}
