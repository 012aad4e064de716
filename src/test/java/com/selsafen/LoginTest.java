/*
 * Tests login from the start screen. Empty fields bring up a dialog. Opcode 555 with user 1001
 * provisions through OperatorServer, stores the host, port and texts in the default preferences
 * and an opcode row, and registers. An unknown opcode, silent servers and a missing network each
 * end in a toast. A saved login skips the form, or refills it when autologin is off. Each test
 * starts from Harness.reset and ends with Harness.stop.
 */
package com.selsafen;

import static com.selsafen.Harness.launch;
import static com.selsafen.Harness.login;
import static com.selsafen.Harness.next;
import static com.selsafen.Harness.server;
import static com.selsafen.Harness.text;
import static com.selsafen.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.jiotell.dialer.app.R;
import com.selsafen.calllog.CallLogStore;
import com.selsafen.ui2.DialerActivity;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.StartActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import javax.sip.message.Request;

/**
 * Login with an opcode through the provisioning stand-in, and its branches.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        Harness.reset();
    }

    @After
    public void tearDown() {
        Harness.stop();
    }

    @Test
    public void emptyCredentialsAskForThem() {
        StartActivity start = launch();
        // Blank user and password are refused before anything is sent.
        login(start, "555", "", "");
        assertEquals("Please enter credentials !",
                ((android.widget.TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void opcodeLoginStoresSettingsAndRegisters() throws Exception {
        StartActivity start = launch();
        login(start, "555", "1001", "secret1001");
        MainActivity main = next(MainActivity.class);
        waitFor("Registered", () -> text(main, R.id.statusMsg).equals("Registered"));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The stored port and host are those of the OperatorServer listening on loopback.
        String port = server().address.split(":")[1];
        assertEquals(port, prefs.getString(DialerActivity.prefUserPort, null));
        assertEquals("127.0.0.1", prefs.getString(DialerActivity.prefUserHost, null));
        assertEquals("Welcome", prefs.getString(DialerActivity.headerText, null));
        assertEquals("Support 24x7", text(main, R.id.footer));
        CallLogStore store = new CallLogStore(RuntimeEnvironment.getApplication());
        store.open();
        // The row is stored under 310555, not the 555 that was typed.
        Cursor row = store.query("select * from opcode where opcode=? and userName=?", new String[]{"310555", "1001"});
        assertEquals(1, row.getCount());
        row.close();
    }

    @Test
    public void unknownOpcodeIsInvalid() throws Exception {
        login(launch(), "999", "1001", "secret1001");
        waitFor("toast", () -> "Invalid opcode!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void silentSecondaryFallsBackToPrimary() throws Exception {
        // With a silent secondary and a live primary, login still succeeds, and the primary
        // receives exactly one MESSAGE.
        DialerActivity.secondaryServerAddress = Harness.silentAddress();
        StartActivity start = launch();
        login(start, "555", "1001", "secret1001");
        next(MainActivity.class);
        assertEquals(1, Harness.received(Request.MESSAGE).size());
    }

    @Test
    public void noAnswerFromEitherTimesOut() throws Exception {
        // When neither address answers, login ends in a timeout toast instead of waiting forever.
        DialerActivity.secondaryServerAddress = DialerActivity.primaryServerAddress = Harness.silentAddress();
        login(launch(), "555", "1001", "secret1001");
        waitFor("toast", () -> "Connection Timeout!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void noNetworkSendsNothing() {
        StartActivity start = launch();
        ConnectivityManager network = (ConnectivityManager) start.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the app shows a toast and the server receives no MESSAGE at all.
        shadowOf(network).setActiveNetworkInfo(null);
        login(start, "555", "1001", "secret1001");
        assertEquals("Please Check your Internet Connection", ShadowToast.getTextOfLatestToast());
        assertTrue(Harness.received(Request.MESSAGE).isEmpty());
    }

    @Test
    public void savedLoginStartsMainScreenOrRefillsFields() throws Exception {
        // Logging in once saves the login; after stop, a fresh launch finishes StartActivity at
        // once and opens a MainActivity that registers again.
        Harness.registered("1001");
        Harness.stop();
        StartActivity again = launch();
        assertTrue(again.isFinishing());
        MainActivity main = next(MainActivity.class);
        waitFor("Registered", () -> text(main, R.id.statusMsg).equals("Registered"));

        // commit writes the change synchronously, so the next launch already reads autologin as
        // false.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean(DialerActivity.prefUserAutologin, false).commit();
        Harness.stop();
        StartActivity refilled = launch();
        // The form is refilled with the saved opcode and user name instead of showing empty.
        assertEquals("555", text(refilled, R.id.opTxt));
        assertEquals("1001", text(refilled, R.id.username));
    }
}
