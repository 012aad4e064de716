/*
 * Shows the incoming-call screen over the lock screen and plays the default ringtone until the
 * user answers or rejects. Accepting looks up the caller's contact name, adds or increments a call
 * log row for the caller and the configured host, stops the ringtone, calls reinvite() on the
 * engine's call session and brings MainActivity to the front. Rejecting stops the ringtone, calls
 * hold() on the session and closes the screen. Both paths set MainActivity.pendingState before
 * leaving, and the back key does nothing here.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.jiotell.dialer.app.R;
import com.selsafen.calllog.CallLogStore;
import com.selsafen.sip.CallSession;
import com.selsafen.sip.SipEngine;
import com.selsafen.sip.media.AudioRouteManager;

public final class IncomingCallActivity extends Activity {

    /**
     * Set to the newest instance in onCreate so other code can reach the visible call screen;
     * nothing in this class clears it.
     */
    public static IncomingCallActivity instance;
    public static String userHostKey = "user_host";
    String userHost;
    CallLogStore callLogStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance=this;
        setContentView(R.layout.activity_incoming_call);
        Window window = getWindow();
        // These three flags let the screen appear over the lock screen, wake the display and
        // dismiss a non-secure keyguard, so an incoming call is visible on a locked phone.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        AudioRouteManager audioRoute = DialerActivity.getMediaEngine();

        // The player is stored on the shared AudioRouteManager so that accept and reject can stop
        // it through stopPlayer(). If creating or starting it throws, the error is only printed
        // and the screen stays up without a ringtone.
        try {
            audioRoute.mediaPlayer = MediaPlayer.create(MainActivity.appContext, Settings.System.DEFAULT_RINGTONE_URI);
            audioRoute.mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The host is part of the call log key in onAcceptClick; with no saved host the empty
        // string is used.
        userHost = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(userHostKey, "");

        callLogStore=new CallLogStore(this);

    }

    public final void onAcceptClick(View v) {
        // The number comes from the static CallSession.lastRemote and is URL-encoded before it is
        // appended to the PhoneLookup filter URI.
        String remote = CallSession.lastRemote;

        String remoteName = null;
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(remote));
        Cursor c = getApplicationContext().getContentResolver().query(uri, new String[]{
                ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        // When the query returns no cursor, remoteName stays null and is logged that way; the
        // "Unknown" fallback applies only after a cursor was read.
        if (c == null) {

        } else {
            try {
                if (c.moveToFirst()) {
                    remoteName = c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                }

            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
                if (remoteName == null) {
                    remoteName = "Unknown";
                }
            }
        }

        // Logging errors are caught and printed, so they never stop the call from being answered
        // below.
        try {

            // A result of -1 is treated as no earlier entry and a row is inserted with count "1".
            // Otherwise the count is raised, e.g. 4 becomes "5", and totalMin is reset to "0:0".
            int count = callLogStore.getNoOfTimes(remote, "2", userHost);
            if(count==-1) {
                callLogStore.insertLog(remote, "2", "1", remoteName, userHost, "0:0");
            }else{
                // update count
                count=count+1;
                ContentValues values = new ContentValues();
                values.put("noOfTimes", String.valueOf(count));
                values.put("totalMin", "0:0");
                callLogStore.open();
                // The update matches rows on contact_id and loggedHost only; the store is opened
                // just before and its helper closed right after.
                callLogStore.update("contacts_log", values, "contact_id=? and loggedHost=?", new String[]{remote, userHost});
                callLogStore.helper.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        DialerActivity.getMediaEngine().stopPlayer();

        SipEngine.getInstance().callSession.reinvite();


        MainActivity.pendingState = "2";
        Intent intent = new Intent(IncomingCallActivity.this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task and closes the
        // activities above it, instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    public final void onRejectClick(View view) {
        MainActivity.pendingState = "3";
        AudioRouteManager audioRoute = DialerActivity.getMediaEngine();

        audioRoute.stopPlayer();


        SipEngine.getInstance().callSession.hold();

        audioRoute.stopPlayer();

        finish();
    }

    /**
     * Empty override: the back key is swallowed, so back cannot dismiss the call screen.
     */
    @Override
    public final void onBackPressed() {
        return;
    }

}
