/*
 * Holds app-wide static state for a SIP dialer: preference key names, fixed server and product
 * values, audio volume settings, and a table mapping numeric status codes to display text, filled
 * once when the class loads. loadAccountSettings reads the default SharedPreferences into a new
 * UserProfile. If either port is blank, it first writes a default value for that port back to
 * preferences. getMediaEngine gives every caller the same AudioRouteManager. The activity adds
 * nothing beyond the base onCreate.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.selsafen.profile.UserProfile;
import com.selsafen.sip.media.AudioRouteManager;

import java.util.ArrayList;

public final class DialerActivity extends Activity{
	
	/**
	 * Fields named pref* and key* hold SharedPreferences key names, not the stored values;
	 * loadAccountSettings reads the account through them.
	 */
	public static String prefUserName="userName_preference";
	public static String prefUserPassword="userName_password";
	public static String prefUserPort="userName_port";
	public static String prefOutboundHost="outbound_host";
	public static String keyOpcode ="opcode";
	public static String prefDisplayName ="display_name";
	public static String prefRealm ="realm";
	public static String prefOutboundPort ="outbound_port";
	public static String uniqueIdUrl="https://id-service.example/uniqueid?";
	public static String balanceUrl="balance_url";
	public static boolean autoLogin=false;
	public static String prefUserAutologin="user_autologin";
	public static String headerText="header_text";
	public static String footerText="footer_text";
	
	public static String themeName="semiplatinum";
	public static String bgColor="bgColor";
	
	public static String prefShowSettings="settings";
	

	public static String prefVolBooster ="ena_vol_booster";
	public static String prefSpkBooster ="ena_spk_booster";
	public static String prefMicVolume="mic_volume";
	public static String prefSpkVolume="spk_volume";

	
	public static Intent launchIntent =null;
	public static String primaryServerAddress="203.0.113.10:3003";
	public static String fetchOpcode="fetch_opcode";
	public static String secondaryServerAddress="203.0.113.11:5002";
	
	public static String productId="dcplus-android";
	public static String productCode="310";
	public static Boolean debugEnabled=false;
	
	public static String prefUserHost="user_host";
	public static String prefShowAds="show_ads";
	
	/**
	 * Several codes share a text: 2006 and 6004 both map to "Timeout", and 2008 and 6002 both map
	 * to "Connected".
	 */
	private static SparseArray<String> statusMessages = new SparseArray<String>();
	private static AudioRouteManager audioRouteManager=new AudioRouteManager();
	public static String broadcastAction="com.jiotelplus.dialer.broadcast.main";
	
	public static String rtpRandMod1="rtp_rand_mod1";
	public static String rtpRandMod2="rtp_rand_mod2";
	public static String rtpFixed="rtp_fixed";
	static {
		loadStatusMessages();
	}
	public static String prefPayloadType="18";
	public static String accountTemplateA="001:cdfpxx:16";
	public static String accountTemplateB="001:bbxxxx:16";
	public static String prefRtpMode="1";

	public static ArrayList<String> pendingList=new ArrayList<String>();

	public static double micVolumeScale=1.0;
	public static double spkVolumeScale=1.0;	
	
	public static boolean micBoosterEnabled=false;
	public static boolean spkBoosterEnabled=false;
	

	/**
	 * Each call builds a fresh profile, and a missing key reads as "". Any exception in the try
	 * block is swallowed, such as NumberFormatException from a port stored as "abc". The profile
	 * still comes back, with userName, password, authUser and host set, and every field after the
	 * failing line left at its UserProfile initial value.
	 */
	public static UserProfile loadAccountSettings(Context c)
	{
		UserProfile my_account = new UserProfile();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		my_account.userName=prefs.getString(prefUserName, "");
		my_account.password=prefs.getString(prefUserPassword, "");
		my_account.authUser=prefs.getString(prefDisplayName, "");
		my_account.host = prefs.getString(DialerActivity.prefUserHost, "");
		
		try{
			// When either port is blank, the blank one is set to its default.
			if("".equals(prefs.getString(DialerActivity.prefOutboundPort, "")) || "".equals(prefs.getString(DialerActivity.prefUserPort, "")))
			{							
					
					// Only the blank port is written. For example, if the user port is "" and the
					// outbound port is "7000", only the user port becomes "5060".
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
					if("".equals(prefs.getString(DialerActivity.prefUserPort, "")))
						editor.putString(DialerActivity.prefUserPort, "5060");
					if("".equals(prefs.getString(DialerActivity.prefOutboundPort, "")))
						editor.putString(DialerActivity.prefOutboundPort, "345");		
				
				
					editor.commit();
					editor.apply();
			}
			// commit() updates the in-memory preferences before it returns, so this read already
			// sees any default written above.
			my_account.port = Integer.parseInt(prefs.getString(prefUserPort, "5060"));		
			my_account.outBoundHost = prefs.getString(prefOutboundHost, "");
			my_account.outBoundPort = Integer.parseInt(prefs.getString(prefOutboundPort, "2005"));
			my_account.opCode=prefs.getString(keyOpcode, "");
			my_account.authUser=prefs.getString(prefDisplayName, "");
			my_account.realm=prefs.getString(prefRealm, "");
			// Set to true whatever outBoundHost holds, even "".
			my_account.outBoundEnabled=true;
		} catch (Exception e) {
		}

		
		return my_account;

	}
	/**
	 * The field is private and set when the class loads, so this creates a new instance only if it
	 * was cleared; otherwise every caller shares one instance.
	 */
	public static AudioRouteManager getMediaEngine()
	{
		if(audioRouteManager == null)
		{
			audioRouteManager = new AudioRouteManager();
			
		}
		return audioRouteManager;
		
	}
	

	private static void loadStatusMessages() {
		statusMessages.put(1000, "Ready");	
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
		statusMessages.put(403, "Forbidden");		
	}

	
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		
	}
}
