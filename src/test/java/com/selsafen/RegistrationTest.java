/*
 * Checks what the main screen shows or does for each registration answer, and how the app handles
 * presence requests and the exit that follows. Every test begins with Harness.reset and ends with
 * Harness.stop. loginAs chains launch, login with the fixed "555" and next to reach MainActivity.
 * Answers are shaped by setting an account's code and times on server() before the app logs in.
 * Outcomes are read from the status line, the newest AlertDialog, shared preferences, the call log
 * store and the requests the server received, always through waitFor because they arrive after the
 * triggering call returns.
 */
package com.selsafen;

import static com.selsafen.Harness.launch;
import static com.selsafen.Harness.login;
import static com.selsafen.Harness.next;
import static com.selsafen.Harness.received;
import static com.selsafen.Harness.server;
import static com.selsafen.Harness.text;
import static com.selsafen.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.jiotell.dialer.app.R;
import com.selsafen.calllog.CallLogStore;
import com.selsafen.sip.PresenceListener;
import com.selsafen.ui2.DialerActivity;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.StartActivity;

import javax.sip.header.EventHeader;
import javax.sip.message.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

/**
 * Registration and what the main screen does with each answer, and presence.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Before
    public void setUp() throws Exception {
        Harness.reset();
    }

    @After
    public void tearDown() {
        Harness.stop();
    }

    /**
     * Returns the MainActivity started after logging in from a freshly launched StartActivity.
     */
    private static MainActivity loginAs(String user, String password) throws Exception {
        StartActivity start = launch();
        login(start, "555", user, password);
        return next(MainActivity.class);
    }

    /**
     * Null while no AlertDialog has been shown yet, so waitFor conditions can poll this before the
     * dialog exists.
     */
    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void wrongPasswordOrUnknownUserShowsOnStatusLine() throws Exception {
        // Both a wrong password for a known account and an unknown user must end on the same
        // status text. Stopping and resetting inside the loop makes the second login start from a
        // fresh app and server rather than on top of the first session.
        for (String user : new String[]{"1001", "1999"}) {
            Harness.stop();
            Harness.reset();
            MainActivity main = loginAs(user, "wrong");
            waitFor("Password Wrong for " + user, () -> text(main, R.id.statusMsg).equals("Password Wrong"));
        }
    }

    @Test
    public void contactAdministratorSignsOut() throws Exception {
        // Account 1520 is expected to produce the administrator dialog. Confirming it must finish
        // the main screen, turn autologin off and start StartActivity.
        MainActivity main = loginAs("1520", "secret1520");
        waitFor("dialog", () -> "Please Contact Administrator".equals(dialogMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper before the activity's state is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        // The default of true means this passes only when the app actually wrote false, not when
        // the key is merely absent.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean(DialerActivity.prefUserAutologin, true));
        assertEquals(StartActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void callLimitIsShown() throws Exception {
        // The account is set to answer 522 for one time, and the app is expected to show the Call
        // Limit dialog for it.
        server().accounts.get("1001").code = 522;
        server().accounts.get("1001").times = 1;
        loginAs("1001", "secret1001");
        waitFor("dialog", () -> "Call Limit Exceed!".equals(dialogMessage()));
    }

    @Test
    public void resetFetchesSettingsAgainAndRegisters() throws Exception {
        // A normal registered session comes first, so after stop and reset a plain launch reaches
        // MainActivity without calling login.
        Harness.registered("1001");
        Harness.stop();
        Harness.reset();
        // The account is set to answer 521 once, with a changed header setting on the server. The
        // app must still end Registered, the server must have received exactly one MESSAGE, and
        // the new header text must be stored.
        server().accounts.get("1001").code = 521;
        server().accounts.get("1001").times = 1;
        server().settings.setProperty("opcode.310555.hd", "Renewed");
        launch();
        MainActivity main = next(MainActivity.class);
        waitFor("Registered", () -> text(main, R.id.statusMsg).equals("Registered"));
        assertEquals(1, received(Request.MESSAGE).size());
        assertEquals("Renewed", PreferenceManager.getDefaultSharedPreferences(main).getString(DialerActivity.headerText, null));
        // Sets the header setting back to Welcome after the assertions, so later logins see that
        // text rather than Renewed.
        server().settings.setProperty("opcode.310555.hd", "Welcome");
    }

    @Test
    public void registrarTimeoutFetchesSettingsAgain() throws Exception {
        // The account is set to answer 408 once. The app must still end Registered, and by then
        // the server is expected to hold two MESSAGE requests.
        server().accounts.get("1001").code = 408;
        server().accounts.get("1001").times = 1;
        MainActivity main = loginAs("1001", "secret1001");
        waitFor("Registered", () -> text(main, R.id.statusMsg).equals("Registered"));
        assertEquals(2, received(Request.MESSAGE).size());
    }

    @Test
    public void presenceIsTrackedAndExitSendsOffline() throws Exception {
        MainActivity main = Harness.registered("1001");
        // Contact 1002 is stored as offline before any NOTIFY arrives, so a later online status
        // can only come from the app handling the presence NOTIFY.
        CallLogStore store = new CallLogStore(main);
        ContentValues contact = new ContentValues();
        contact.put("phno", "1002");
        contact.put("status", "offline");
        store.open();
        store.insert("phone_book", contact);

        server().send(Request.NOTIFY, "1001", "1002", "presence");
        waitFor("online", () -> PresenceListener.onlineContacts.contains("1002"));
        assertEquals("online", status(store));
        // A SUBSCRIBE from 1003 must get a 200 (answers maps each method to the status the app
        // replied with) and be followed by one NOTIFY back to the server.
        server().send(Request.SUBSCRIBE, "1001", "1003", "presence");
        waitFor("NOTIFY back", () -> received(Request.NOTIFY).size() == 1);
        assertEquals(200, (int) server().answers.get(Request.SUBSCRIBE));
        server().send(Request.MESSAGE, "1001", "1002", null);
        waitFor("MESSAGE answered", () -> server().answers.get(Request.MESSAGE) != null);
        assertEquals(200, (int) server().answers.get(Request.MESSAGE));

        // The back press asks for confirmation. Confirming must send an offline NOTIFY, clear
        // 1001's contact at the server, set phone_book to offline and kill the process. Each
        // result gets its own wait because they complete one after another.
        main.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("offline NOTIFY", () -> received(Request.NOTIFY).size() == 2);
        // Index 1 is the second NOTIFY; the first one answered 1003's SUBSCRIBE.
        Request offline = received(Request.NOTIFY).get(1);
        assertEquals("offline", ((EventHeader) offline.getHeader(EventHeader.NAME)).getEventType());
        // The offline NOTIFY must go to 1002, the contact that came online.
        assertTrue(offline.getRequestURI().toString().startsWith("sip:1002@"));
        waitFor("unregistered", () -> server().accounts.get("1001").contact == null);
        waitFor("phone_book offline", () -> "offline".equals(status(store)));
        waitFor("process ended", () -> ShadowProcess.wasKilled(Process.myPid()));
    }

    /**
     * Opens the store before each query and reads the first row for 1002, which the test inserted.
     */
    private static String status(CallLogStore store) {
        store.open();
        Cursor row = store.query("select status from phone_book where phno=?", new String[]{"1002"});
        row.moveToFirst();
        String status = row.getString(0);
        row.close();
        return status;
    }
}
