/*
 * Holds the preference key names, a table that turns numeric SIP status codes into display text,
 * and a helper that builds a UserProfile from saved preferences, besides the settings screen
 * itself. The activity only hosts SettingsFragment. The fragment loads the preference XML and
 * keeps the summaries of the optimization list and the echo, noise and gain checkboxes in step
 * with the stored values. It listens for preference changes only between onResume and onPause.
 * loadAccount writes default port values into preferences when they are missing, so later reads
 * find a stored value.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.jiotell.dialer.app.R;
import com.selsafen.profile.UserProfile;
import com.selsafen.sip.media.AudioRouteManager;

public class SettingsPreferenceActivity extends PreferenceActivity {
    Activity activity;
    public static String echoKey = "echo";
    public static String noiseKey = "noise";
    public static String gainControlKey = "gaint";

    public static String userNameKey = "userName_preference";
    public static String passwordKey = "userName_password";
    public static String portKey = "userName_port";
    static String optimizationKey = "optimization";



    public static String outboundHostKey = "outbound_host";
    public static String opcodeKey = "opcode";
    public static String displayNameKey = "display_name";
    public static String realmKey = "realm";
    public static String outboundPortKey = "outbound_port";
    public static String autoLoginKey = "user_autologin";

    /**
     * Maps numeric status codes to the text shown for them; filled once in the static block below.
     */
    private static SparseArray<String> statusMessages = new SparseArray<>();
    /**
     * A single AudioRouteManager shared through getMediaHolder().
     */
    private static  AudioRouteManager mediaHolder=new AudioRouteManager();




    public static String userHostKey = "user_host";


    /**
     * Looks the code up in statusMessages; SparseArray.get returns null for a code with no entry,
     * e.g. 404.
     */
    public static String getStatusText(int status_code) {
        return statusMessages.get(status_code);
    }



    static {


        // Several codes share a text: 2006 and 6004 both give "Timeout", and 2008 and 6002 both
        // give "Connected". 403 is the only three-digit code.
        statusMessages.put(1000, "Registered");
        statusMessages.put(1001, "Offline");

        statusMessages.put(2008, "Connected");
        statusMessages.put(2007, "Refused");
        statusMessages.put(2009, "Ringing");
        statusMessages.put(2004, "Bye");
        statusMessages.put(2002, "Disconnected");
        statusMessages.put(2006, "Timeout");
        statusMessages.put(6004, "Timeout");
        statusMessages.put(6002, "Connected");

        statusMessages.put(2010, "Trying...");
        statusMessages.put(2011, "Incoming call...");
        statusMessages.put(2003, "Call terminated...");
        statusMessages.put(2012, "Ringing...");
        statusMessages.put(403, "Password Wrong");
    }

    /**
     * Builds a UserProfile from the default shared preferences. A missing user port is first saved
     * as "5060" and a missing outbound port as "345", so the parseInt calls below read a stored
     * value. A stored non-numeric port makes parseInt throw NumberFormatException.
     */
    public static UserProfile loadAccount(Context context) {
        UserProfile account=new UserProfile();
       SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(context);

       if(getPrefs.getString(outboundPortKey,"").isEmpty()||getPrefs.getString(portKey,"").isEmpty()){
           SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                if(getPrefs.getString(portKey,"").isEmpty())
                    editor.putString(portKey,"5060");
                if(getPrefs.getString(outboundPortKey,"").isEmpty())
                    editor.putString(outboundPortKey,"345");
                    // The editor is committed only when at least one port was empty; commit()
                    // writes the defaults synchronously before the reads below.
                    editor.commit();
                    editor.apply();
       }


        account.userName = getPrefs.getString(userNameKey, "");//username
        account.password = getPrefs.getString(passwordKey, "");// password
        account.host = getPrefs.getString(userHostKey, "");//host
        // authUser is filled from the display-name key, not from the user name.
        account.authUser = getPrefs.getString(displayNameKey, "");//display name
        account.port = Integer.parseInt(getPrefs.getString(portKey, "5060"));//port
        account.outBoundHost = getPrefs.getString(outboundHostKey, "");
        account.outBoundPort = Integer.parseInt(getPrefs.getString(outboundPortKey, "345"));
        account.opCode = getPrefs.getString(opcodeKey, "");//opcode
        account.realm = getPrefs.getString(realmKey, "");//realm

        // Outbound routing is switched on for every profile returned here, whatever the stored
        // preferences say.
        account.outBoundEnabled = true;
        return account;
    }

    /**
     * Recreates the holder if the field is null, so callers never receive null.
     */
    public static AudioRouteManager getMediaHolder() {
        if(mediaHolder==null){
            mediaHolder=new AudioRouteManager();
        }
        return mediaHolder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity has no layout of its own; the fragment replaces the whole content view.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
        activity=this;

    }


    public static final class SettingsFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Load the preferences from an XML resource
            addPreferencesFromResource(R.xml.setting_preference);
            // When the user picks an entry, the summary becomes the label whose entry value equals
            // the new value. If none matches, index stays 0 and the first label is shown.
            // Returning true lets the preference store the new value.
            final ListPreference listPreference = (ListPreference) findPreference(optimizationKey);
            listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    ListPreference listPreference1 = (ListPreference) preference;
                    int index = 0;
                    for (int i = 0; i < listPreference1.getEntryValues().length; i++) {
                        if (listPreference1.getEntryValues()[i].equals(newValue.toString())) {
                            index = i;
                            break;
                        }
                    }

                    preference.setSummary(listPreference1.getEntries()[index]);
                    return true;
                }
            });
            // Summaries are filled once at creation; later changes reach updatePreferenceSummaries
            // through onSharedPreferenceChanged while the fragment is resumed.
            updatePreferenceSummaries(getPreferenceScreen().getSharedPreferences());
        }

        @Override
        public final void onPause() {
            // Unregister the listener while paused
            getPreferenceScreen().getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public final void onResume() {
            // Set up a listener for whenever a key changes
            getPreferenceScreen().getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(this);
            super.onResume();
        }

        /**
         * Rewrites all four summaries from the stored values. It does nothing unless the fragment
         * is attached to an activity.
         */
        private void updatePreferenceSummaries(SharedPreferences prefs) {
            if (isAdded()) {
                ListPreference optimizePrefs = (ListPreference) findPreference(optimizationKey);

                // The stored value is used as a 1-based position in the entry labels, so value "2"
                // shows getEntries()[1]. With no value yet, "2" is stored and the second label is
                // shown.
                if(optimizePrefs.getValue()!=null) {
                    optimizePrefs.setSummary(optimizePrefs.getEntries()[Integer.parseInt(optimizePrefs.getValue())-1]);
                }else {
                    optimizePrefs.setValue("2");
                    optimizePrefs.setSummary(optimizePrefs.getEntries()[1]);
                }

                CheckBoxPreference echoPrefs = (CheckBoxPreference) findPreference(echoKey);
                CheckBoxPreference noisePrefs = (CheckBoxPreference) findPreference(noiseKey);
                CheckBoxPreference gainControlPrefs = (CheckBoxPreference) findPreference(gainControlKey);


                // Each checkbox counts as checked when its key was never saved. Its summary
                // becomes "Enabled" when checked, otherwise a prompt naming the audio effect.
                if (prefs.getBoolean(echoKey, true)) {
                    echoPrefs.setChecked(true);
                    echoPrefs.setSummary("Enabled");
                } else {
                    echoPrefs.setChecked(false);
                    echoPrefs.setSummary("Select AcousticEchoCanceler");
                }

                if (prefs.getBoolean(noiseKey, true)) {
                    noisePrefs.setChecked(true);
                    noisePrefs.setSummary("Enabled");
                } else {
                    noisePrefs.setChecked(false);
                    noisePrefs.setSummary("Select Noise Suppressor");
                }

                if (prefs.getBoolean(gainControlKey, true)) {
                    gainControlPrefs.setChecked(true);
                    gainControlPrefs.setSummary("Enabled");
                } else {
                    gainControlPrefs.setChecked(false);
                    gainControlPrefs.setSummary("Select AutomaticGainControl");
                }


            }

        }

        /**
         * The changed key is ignored; every change refreshes all summaries.
         */
        @Override
        public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            updatePreferenceSummaries(sharedPreferences);
        }
    }
}
