/*
 * Runs the login screen. onCreate starts the SIP engine service, loads boosters, volume scales and
 * saved credentials, stores branding flags from manifest meta-data, and goes straight to
 * MainActivity when auto-login is on and an opcode is saved. submit checks and saves the
 * credentials, puts them in static fields and hands the prefixed opcode to SipEngine when a
 * network is up. The reply arrives through the listener callbacks: onTimeout and onRefused dismiss
 * the dialog and show a toast. onEvent records the opcode locally, turns the received server
 * settings into preferences on the UI thread and opens MainActivity.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.jiotell.dialer.app.R;
import com.selsafen.calllog.CallLogStore;
import com.selsafen.sip.SipEngine;

import org.json.JSONObject;
import org.zoolu.b.f.e;

/**
 * Login activity: takes the opcode and the credentials, asks the SIP engine
 * for the account settings and stores the received settings.
 */
public class StartActivity extends Activity implements SipListener {
    // UI widgets
    Button opButton;
    EditText opText,displayNameField;

    /**
     * Set in onCreate and used by the listener callbacks to reach the progress dialog and to post
     * work to the UI thread.
     */
    public static StartActivity instance;

    /**
     * Within this class the handler is only read in onPause, where pending pollTask runs are
     * removed if a handler exists.
     */
    Handler handler;
    Runnable pollTask;

    // dialog shown while loading
    ProgressDialog progressDialog;

    // user account fields
    EditText userNameField, passwordField;


    SharedPreferences prefs = null;
    String savedOpcode = null;

    /**
     * Application context used for the toasts shown from the callbacks.
     */
    public static Context appContext;

    /**
     * opcode, userName and password are static so that onEvent can read what submit last set;
     * onCreate first loads opcode from preferences.
     */
    public static String opcode = null;

    public static String userName = null;

    public static String password = null;

    public static String displayName  = null;

    /**
     * Holds the last ptime JSON text taken in onEvent. Because it is static, it keeps its value
     * until an event carrying ptime replaces it.
     */
    public static String optimizeParams  = null;

    String opcodeValue;
    CallLogStore dbHelper;
    boolean autoLogin = false;
    public static String gcmAndUrl = "gcm_and_url";
    private CheckBox autoLoginBox = null;


    ApplicationInfo appInfo;
    /**
     * Set from the op meta-data entry when the build is marked platinum; when set, submit uses it
     * instead of the opcode field.
     */
    String presetOpcode = null;
    String brandName = null;
    String pendingFlag = null;

    private CheckBox showPasswordBox = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.startactivity);

        // Lifts StrictMode checks for this thread, so disk and network access made on the main
        // thread is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Starts the SIP engine service first and keeps its intent in DialerActivity.launchIntent.
        DialerActivity.launchIntent = new Intent(this, SipEngine.class);
        startService(DialerActivity.launchIntent);
        appContext=getApplicationContext();
        instance = this;


        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // savedOpcode is read from the user-host key, while opcode holds the saved opcode; each is
        // null when nothing was stored.
        savedOpcode = prefs.getString(DialerActivity.prefUserHost,null);
        opcode = prefs.getString(DialerActivity.keyOpcode,null);


        showPasswordBox = (CheckBox) findViewById(R.id.showpassword);

        // get UI reference
        userNameField = (EditText) findViewById(R.id.username);
        passwordField = (EditText) findViewById(R.id.password);

        autoLoginBox  = (CheckBox) findViewById(R.id.autologin);

        opButton = (Button)findViewById(R.id.opButton);
        opText = (EditText) findViewById(R.id.opTxt);

        displayNameField = (EditText) findViewById(R.id.dispName);
        DialerActivity.micBoosterEnabled  = prefs.getBoolean(DialerActivity.prefVolBooster,false);
        DialerActivity.spkBoosterEnabled  = prefs.getBoolean(DialerActivity.prefSpkBooster,false);
        // The saved percentage becomes a gain factor of value/1000 + 1: the default "100" gives
        // 1.1 and "250" gives 1.25. A non-numeric stored value makes parseDouble throw.
        DialerActivity.micVolumeScale = ((Double.parseDouble(prefs.getString(DialerActivity.prefMicVolume,"100")))/1000.0)+1;
        DialerActivity.spkVolumeScale = ((Double.parseDouble(prefs.getString(DialerActivity.prefSpkVolume,"100")))/1000.0)+1;

        
        autoLogin = prefs.getBoolean(DialerActivity.prefUserAutologin, false); //auto login flag
        userName = prefs.getString(DialerActivity.prefUserName, "");
        password = prefs.getString(DialerActivity.prefUserPassword, "");

        displayName  = prefs.getString(DialerActivity.prefDisplayName, "");

        dbHelper = new CallLogStore(this);

        // set checkbox listener
        autoLoginBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                // The auto-login choice is saved as soon as the box is toggled, not only on
                // submit.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(StartActivity.this).edit();
                if (isChecked) {
                    editor.putBoolean(DialerActivity.prefUserAutologin, true);
                    editor.commit();
                    editor.apply();
                } else {
                    editor.putBoolean(DialerActivity.prefUserAutologin, false);
                    editor.commit();
                    editor.apply();
                }
            }
        });


        showPasswordBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {


                if (isChecked) {
                    passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);

                }
            }
        });



        try {
            // Branding comes from the manifest meta-data. Only NameNotFoundException is caught, so
            // bgColor, platinum, brand and settings must all be present; a missing key makes
            // toString() throw NullPointerException.
            appInfo = getApplicationContext().getPackageManager().getApplicationInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);

            String _bgColor = appInfo.metaData.get("bgColor").toString();
            String platinum = appInfo.metaData.get("platinum").toString();

            brandName  = appInfo.metaData.getString("brand").toString();

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            String _settingsFlag = appInfo.metaData.get("settings").toString().trim();
                // Platinum builds take their opcode from the op meta-data, which must then exist,
                // and store the theme flag as true; other builds store false.
                if ((platinum.trim()).equals("true")) {
                    this.presetOpcode = appInfo.metaData.get("op").toString();
                    editor.putBoolean(DialerActivity.themeName, true);
                    editor.commit();
                    editor.apply();
                } else {
                    editor.putBoolean(DialerActivity.themeName, false);
                    editor.commit();
                    editor.apply();
                }


            // The literal text "null" in the meta-data is stored as a real null background colour.
            if(_bgColor==null||_bgColor.equals("null")){
                editor.putString(DialerActivity.bgColor,null);
                editor.commit();
                editor.apply();
            }else {
                editor.putString(DialerActivity.bgColor,_bgColor);
                editor.commit();
                editor.apply();
            }





            // With a preset opcode the user cannot type one, so the field is hidden.
            if (presetOpcode != null) {
                opText.setVisibility(View.GONE);
            }

            // The settings meta-data flag, compared after trimming, is copied to prefShowSettings.
            if (_settingsFlag.equals("true")) {
                editor.putBoolean(DialerActivity.prefShowSettings, true);
                editor.commit();
                editor.apply();
            } else {
                editor.putBoolean(DialerActivity.prefShowSettings, false);
                editor.commit();
                editor.apply();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Auto-login skips this screen when an opcode was saved. finish() does not return early,
        // so the field filling below still runs on the closing activity.
        if (autoLogin && opcode != null) {
            finish();
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }

        if(this.opcode!=null){
            displayNameField.setText(displayName);
            // The field shows the stored opcode without its first three characters, so the stored
            // value must be at least three characters long. submit prepends
            // DialerActivity.productCode to whatever is typed.
            opText.setText(this.opcode.substring(3,this.opcode.length()));
            userNameField.setText(userName);
            passwordField.setText(password);
        }
    }


    @Override
    public void onDestroy() {
        // Closes the helper of the store created in onCreate and dismisses a progress dialog that
        // is still showing.
        dbHelper.helper.close();
        if(progressDialog!=null) progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onPause(){
        // Stops pending pollTask runs while the screen is not in front.
        if(handler!=null) handler.removeCallbacks(pollTask);
        super.onPause();
    }

    @Override
    protected void onResume(){
        super.onResume();
    }


    public void submit(View v) {
        opcodeValue = "";
        // A preset opcode wins over the text field. An empty field without a preset still goes
        // through, leaving only the product code once the prefix is added.
        if (presetOpcode!=null) {
            opcodeValue = presetOpcode;
        } else {
            opcodeValue = opText.getText().toString();
        }
        // Both user name and password must be non-empty; otherwise an OK-only dialog is shown and
        // nothing is saved or sent.
        if(userNameField.getText().toString().equals("")||passwordField.getText().toString().equals("")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Info");

            builder.setMessage("Please enter credentials !")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {


                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // The product code is prepended before saving, so a typed "123" is stored as
            // productCode followed by "123".
            opcodeValue = DialerActivity.productCode + opcodeValue;
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putString(DialerActivity.keyOpcode, opcodeValue);
            editor.putString(DialerActivity.prefDisplayName,displayNameField.getText().toString());
            editor.putString(DialerActivity.prefUserName,userNameField.getText().toString());
            editor.putString(DialerActivity.prefUserPassword,passwordField.getText().toString());


            // The checkbox state is saved again together with the credentials, in the same commit.
            if (autoLoginBox.isChecked()) {
                editor.putBoolean(DialerActivity.prefUserAutologin, true);
            } else {
                editor.putBoolean(DialerActivity.prefUserAutologin, false);
            }
            editor.commit();
            editor.apply();

            // The dialog stays up until onEvent, onTimeout or onRefused dismisses it, or until the
            // network check below fails.
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Please wait loading...");
            progressDialog.show();

            // These statics are what onEvent later records and saves, so they are set before
            // sendOpcode is called.
            opcode = opcodeValue;
            userName = userNameField.getText().toString();
            password = passwordField.getText().toString();


            ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            // The device counts as online only when an active network exists and reports itself
            // both connected and available.
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable();
            if (isConnected) {
                // fetchOpcode and autoLogin on DialerActivity are set before the request, marking
                // this as a manual login for the opcode just sent.
                DialerActivity.fetchOpcode = opcodeValue;
                DialerActivity.autoLogin = false;
                SipEngine.getInstance().sendOpcode(opcodeValue);
            } else {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Please Check your Internet Connection", Toast.LENGTH_SHORT).show();
            }
        }
    }



    /**
     * All UI work is posted with runOnUiThread on the static instance. The inner runOnUiThread is
     * already on the UI thread, so Activity runs the dismiss at once.
     */
    @Override
    public void onTimeout() {
        instance.runOnUiThread(new Runnable() {
            public void run() {

                if (StartActivity.instance.progressDialog != null) {
                    StartActivity.instance.runOnUiThread(new Runnable() {
                        public void run() {
                            StartActivity.instance.progressDialog.dismiss();
                        }
                    });

                }
                Toast.makeText(StartActivity.appContext, "Connection Timeout!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Same handling as onTimeout, with an invalid-opcode message.
     */
    @Override
    public void onRefused() {
        instance.runOnUiThread(new Runnable() {
            public void run() {

                if (StartActivity.instance.progressDialog != null) {
                    StartActivity.instance.runOnUiThread(new Runnable() {
                        public void run() {
                            StartActivity.instance.progressDialog.dismiss();
                        }
                    });

                }
                Toast.makeText(StartActivity.appContext, "Invalid opcode!", Toast.LENGTH_SHORT).show();
            }
        });
    }



    /**
     * Handles a successful reply. It records the opcode and user name locally, then turns the
     * reply values into preferences on the UI thread and moves on to MainActivity. It relies on
     * the static instance, opcode, userName and password set by onCreate and submit.
     */
    @Override
    public void onEvent(e params){

        // Uses its own CallLogStore, opened and closed around each statement.
        CallLogStore dbHelper = new CallLogStore(instance);

        String opcode = StartActivity.opcode;
        String user_name = StartActivity.userName;

        // quotes are doubled so the values stay inside the SQL literals
        String open_sql = "select * from opcode"
                + " where opcode='" + String.valueOf(opcode).replace("'", "''")
                + "' and userName='" + String.valueOf(user_name).replace("'", "''") + "'";

        dbHelper.query=open_sql;
        dbHelper.open();
        Cursor cursor = dbHelper.query(dbHelper.query);

        int total_rows = cursor.getCount();

        cursor.close();
        dbHelper.helper.close();
        // A pair that is already stored leaves the table unchanged; a new pair is inserted with
        // serverSent "pending" and the current time in milliseconds.
        if (total_rows == 0) {
            ContentValues values = new ContentValues();
            values.put("opcode", opcode);
            values.put("userName", user_name);
            values.put("serverSent", "pending");

            values.put("time", System.currentTimeMillis());
            dbHelper.open();
            dbHelper.insert("opcode", values);
            dbHelper.helper.close();
        }

        // The strings obtained from params with the keys out, bal, si, hd and ft are saved below
        // as outbound host and port, balance URL, user host and port, header and footer.
        String outboundParams = params.e("out").e();//outbound
        String balanceParams = params.e("bal").e();//balance
        String serversiParams = params.e("si").e();//hosts
        String headerParams = params.e("hd").e();//header
        String footerParams = params.e("ft").e();//footer


        // optimizeParams is replaced only when params.d("ptime") is true; otherwise the value from
        // an earlier event is parsed again below.
        if(params.d("ptime")){
            optimizeParams = params.e("ptime").e();
        }



        // All preference writes and the navigation happen on the UI thread; the runnable captures
        // the values read above.
        instance.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(instance).edit();
                    if (optimizeParams != null) {

                        // A ptime string that is not valid JSON throws here, outside the inner
                        // try, so the outer catch skips every preference write that follows.
                        JSONObject optimizObj = new JSONObject(optimizeParams);
                        // Errors inside this block, such as a missing type or mode key, are
                        // swallowed and the server settings below are still saved. Edits already
                        // committed stay in place.
                        try {

                            // Only the pairs R/1, R/2 and F/1 have an effect. Each replaces
                            // pendingList with the comma-split values, e.g. "20,30" gives
                            // ["20","30"], and sets exactly one of rtpRandMod1, rtpRandMod2 and
                            // rtpFixed to true. Any other type or mode leaves the list and the
                            // flags unchanged.
                            if (optimizObj.getString("type").equals("R")) { //rand mod
                                if (optimizObj.getString("mode").equals("1")) { // rand mod1
                                    DialerActivity.pendingList.clear();
                                    String[] items = optimizObj.getString("values").split(",");
                                    for (int j = 0; j < items.length; j++) {
                                        DialerActivity.pendingList.add(items[j]);
                                    }
                                    editor.putBoolean(DialerActivity.rtpRandMod1, true);
                                    editor.putBoolean(DialerActivity.rtpRandMod2, false);
                                    editor.putBoolean(DialerActivity.rtpFixed, false);
                                    editor.commit();
                                    editor.apply();

                                }
                                if (optimizObj.getString("mode").equals("2")) { // rand mod2
                                    DialerActivity.pendingList.clear();
                                    String[] items = optimizObj.getString("values").split(",");
                                    for (int j = 0; j < items.length; j++) {
                                        DialerActivity.pendingList.add(items[j]);
                                    }
                                    editor.putBoolean(DialerActivity.rtpRandMod1, false);
                                    editor.putBoolean(DialerActivity.rtpRandMod2, true);
                                    editor.putBoolean(DialerActivity.rtpFixed, false);
                                    editor.commit();
                                    editor.apply();
                                }
                            }
                            if (optimizObj.getString("type").equals("F")) { //fixed mod

                                if (optimizObj.getString("mode").equals("1")) { //fixed mode
                                    DialerActivity.pendingList.clear();
                                    String[] items = optimizObj.getString("values").split(",");
                                    for (int j = 0; j < items.length; j++) {
                                        DialerActivity.pendingList.add(items[j]);
                                    }
                                    editor.putBoolean(DialerActivity.rtpRandMod1, false);
                                    editor.putBoolean(DialerActivity.rtpRandMod2, false);
                                    editor.putBoolean(DialerActivity.rtpFixed, true);
                                    editor.commit();
                                    editor.apply();

                                }
                            }
                            // rtpmode is stored as "1" only for the value "1". Any other non-null
                            // value is stored as "0", and a missing or null key leaves the setting
                            // alone.
                            if (optimizObj.has("rtpmode") && !optimizObj.isNull("rtpmode")) {
                                if (optimizObj.getString("rtpmode").equals("1")) {
                                    editor.putString(DialerActivity.prefRtpMode,"1");
                                } else {
                                    editor.putString(DialerActivity.prefRtpMode,"0");
                                }
                            }
                            if (optimizObj.has("payload") && !optimizObj.isNull("payload")) {
                                editor.putString(DialerActivity.prefPayloadType,optimizObj.getString("payload"));
                            }

                            // The list is saved as array_size plus Status_0 to Status_{n-1}. An
                            // empty list writes neither, so the older size and entries stay.
                            for (int i = 0; i < DialerActivity.pendingList.size(); i++) {
                                editor.putInt("array_size", DialerActivity.pendingList.size());
                                // Save the array to preferences
                                editor.remove("Status_" + i);
                                editor.putString("Status_" + i, DialerActivity.pendingList.get(i));
                                editor.commit();

                                editor.apply();
                            }


                        } catch (Exception e) {
                        }
                    }


                    // A host:port value is split, e.g. "h:5080" saves host "h" and port "5080".
                    // The -1 limit keeps a trailing empty part, so "h:" saves port "". Without a
                    // colon only the host is saved and the stored port is left as it was. A null
                    // value throws at indexOf and lands in the outer catch.
                    if (serversiParams.indexOf(":") != -1) {  // if port is included
                        try {
                            editor.putString(DialerActivity.prefUserPort, serversiParams.split(":", -1)[1]);
                            editor.putString(DialerActivity.prefUserHost, serversiParams.split(":")[0]);
                        } catch (Exception e) {

                        }
                    } else {
                        editor.putString(DialerActivity.prefUserHost, serversiParams);
                    }

                    // The outbound value is split by the same rule.
                    if (outboundParams.indexOf(":") != -1) {
                        try {
                            editor.putString(DialerActivity.prefOutboundHost, outboundParams.split(":")[0]);
                            editor.putString(DialerActivity.prefOutboundPort, outboundParams.split(":", -1)[1]);
                        } catch (Exception e) {

                        }
                    } else {
                        editor.putString(DialerActivity.prefOutboundHost, outboundParams);
                    }

                    editor.putString(DialerActivity.headerText, headerParams);
                    editor.putString(DialerActivity.footerText, footerParams);
                    // Auto-login is switched on after every successful fetch, whatever the
                    // checkbox said in submit.
                    editor.putBoolean(DialerActivity.prefUserAutologin, true);

                    editor.putString(DialerActivity.balanceUrl, balanceParams);

                    editor.putString(DialerActivity.keyOpcode, StartActivity.opcode);
                    editor.putString(DialerActivity.prefUserName, userName);
                    editor.putString(DialerActivity.prefUserPassword, password);

                    // One commit writes the server settings together with the opcode and the
                    // credentials held in the statics.
                    editor.commit();
                    editor.apply();




                    // Once the settings are saved, this screen closes and MainActivity opens; the
                    // dialog is dismissed right after.
                    if (serversiParams != null) {
                        StartActivity.instance.finish();
                        StartActivity.instance.startActivity(new Intent(StartActivity.instance, MainActivity.class));
                    }

                    if (StartActivity.instance.progressDialog != null) {
                        StartActivity.instance.runOnUiThread(new Runnable() {
                            public void run() {
                                StartActivity.instance.progressDialog.dismiss();
                            }
                        });
                    }
                } catch (Exception e) {
                    // On any failure the dialog is dismissed and the trace printed; the screen
                    // stays open so the user can submit again.
                    if (StartActivity.instance.progressDialog != null) {
                        StartActivity.instance.runOnUiThread(new Runnable() {
                            public void run() {
                                StartActivity.instance.progressDialog.dismiss();
                            }
                        });
                    }
                    e.printStackTrace();
                }
            }
        });
    }
}
