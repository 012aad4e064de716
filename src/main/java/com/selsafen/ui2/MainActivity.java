/*
 * Runs the dialer screen of a SIP softphone. A keypad builds a number in an EditText, and
 * onCallClick looks up the contact name, writes a call-log row and swaps to the in-call layout
 * before dialing through SipEngine. Call progress arrives as integer status codes through a
 * non-exported broadcast receiver, which updates the status text, starts the timer or ends the
 * call, and for 2018 and 2019 re-requests the account configuration with sendOpcode. onEvent,
 * onRefused and onTimeout answer that request; onEvent writes hosts, ports, RTP settings and texts
 * into default SharedPreferences and registers again. Ending a call re-runs onCreate to rebind
 * views, and much state is shared through static fields here and on DialerActivity, SipEngine and
 * RtpPlayer.
 */
package com.selsafen.ui2;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.jiotell.dialer.app.R;
import com.selsafen.calllog.CallLogStore;
import com.selsafen.sip.CallSession;
import com.selsafen.sip.RegistrationListener;
import com.selsafen.sip.SipEngine;
import com.selsafen.sip.media.AudioRouteManager;
import com.selsafen.sip.media.RtpPlayer;
import com.selsafen.utils.AppUtils;
import com.selsafen.utils.ProximityService;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONObject;
import org.zoolu.b.f.e;

/**
 * Implements the SipListener callbacks onEvent, onRefused and onTimeout. Those callbacks reach the
 * screen through the static instance, so they act on whichever MainActivity ran onCreate last.
 */
public class MainActivity extends Activity implements SipListener {

	/**
	 * Set in onCreate to the current activity. The SIP callbacks use it rather than this to reach
	 * loadingDialog.
	 */
	public static MainActivity instance;
	TextView statusView;
	TextView footerView;
	TableLayout dtmfNumLayout;
	/**
	 * Volume stream captured at the top of onCreate and restored when a call ends or on sign-out.
	 * onCallEnd restores it before re-running onCreate, so the value saved again is the restored
	 * one.
	 */
	int savedVolumeStream;
	/**
	 * Holds the ptime JSON taken in onEvent. It is never reset to null there, so a value from an
	 * earlier reply is parsed and applied again on later replies that lack it.
	 */
	public static String ptimeConfig = null;
	public static boolean debugFlag = false;

	/**
	 * Cursor positions shared by appendDigit and the delete button; each handler reads them fresh
	 * from numberInput before use.
	 */
	int selectionStart;
	int selectionEnd;
	String textBeforeDelete;
	EditText numberInput;
	TextView balanceView;
	Chronometer callTimer;
	/**
	 * PhoneNumber extra of the launching intent, copied into the number field at startup; null
	 * leaves the field empty.
	 */
	String initialNumber;
	CallLogStore dbHelper;
	/**
	 * Dial-row pair that onResume swaps when it restores a running call.
	 */
	TableRow beforeDialRow;
	TableRow afterDialRow;

	public static int volumeStreamDefault = 1;
	public static int volumeStreamCall = 2;
	/**
	 * Read and reset to "1" in onResume; a value of "2" there restores the in-call view for
	 * CallSession.lastRemote.
	 */
	public static String pendingState = "1";
	ToneGenerator toneGenerator = null;
	MainActivity activity = null;
	/**
	 * Request codes for startActivityForResult. onActivityResult branches on them, so each must
	 * stay distinct.
	 */
	int requestContact = 1;
	int requestScan = 5;
	int requestCallHistory = 4;
	int requestCall = 2;
	int requestSignIn = 3;
	/**
	 * Holds the SIP host from prefs and is passed with every call-log lookup and insert.
	 */
	String accountId;
	boolean rememberFlag = false;
	public static String opcodeKey = "opcode";

	/**
	 * Read from the keyOpcode pref in onCreate and sent by sendOpcode; onEvent writes it back
	 * under the same key.
	 */
	public static String sipUsername = null;

	/**
	 * Guard flags for the 2018 and 2019 requests, set just before sendOpcode and cleared by
	 * onEvent, onRefused or onTimeout. They are static, so a re-run of onCreate does not reset
	 * them.
	 */
	public static boolean loadingAfterReset = false;
	public static boolean loadingAfterTimeout = false;
	SharedPreferences prefs = null;
	Dialog volDialog = null;
	ImageView callerImage = null;
	boolean showAdsFlag = false;

	ProgressDialog loadingDialog = null;
	AudioManager audioManager = null;
	Intent contactIntent = null;
	Intent sipRealmIntent = null;
	public static Context appContext;
	boolean menuSettingsVisible = false;
	String logoText = null;
	String balanceUrl = null;

	final CharSequence[] list = { "No Optimzation", "Optimization 1",
			"Optimization 2" };

	/**
	 * Outside a call this plays the key's DTMF tone, inserts the character at the cursor and moves
	 * the cursor one place right; for example "123" with the cursor at 1 and digit "9" becomes
	 * "1923" with the cursor at 2. During an active call the character is echoed into the DTMF
	 * display and sent on the call instead.
	 */
	private void appendDigit(String digit) {
		String numberText;
		if (inCall == false) {

			numberText = numberInput.getText().toString();
			selectionStart = numberInput.getSelectionStart();

			// # and * have their own tones, the plus sign from a long press on zero plays none,
			// and a digit d plays TONE_DTMF_0 + d, since the ten digit tone constants are
			// consecutive; "7" gives TONE_DTMF_0 + 7, which is TONE_DTMF_7.
			if (digit.equals("#")) {
				toneGenerator.startTone(ToneGenerator.TONE_DTMF_P, 100);
			} else if (digit.equals("*")) {
				toneGenerator.startTone(ToneGenerator.TONE_DTMF_S, 100);
			} else if (!digit.equals("+")) {
				int digitValue = Integer.parseInt(digit);
				toneGenerator.startTone(ToneGenerator.TONE_DTMF_0 + digitValue,
						100);
			}

			numberText = numberText.substring(0, selectionStart) + digit
					+ numberText.substring(selectionStart, numberText.getBytes().length);
			selectionStart += 1;

			numberInput.setText(numberText);
			numberInput.setSelection(selectionStart);
		} else {

			// Any exception while sending, such as a missing call session, is swallowed, so a key
			// press during a call cannot crash the screen.
			try {
				if (SipEngine.getInstance().callSession.isActive()) {
					TextView dtmfView = (TextView) findViewById(R.id.dailedNumber_dtmf);
					dtmfView.setText(dtmfView.getText() + digit);
					SipEngine.getInstance().callSession.sendDtmf(digit);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * A null status and the literal text "null" leave the view unchanged. With no active call the
	 * text is set and colored black; during a call the branch below compares against Connected and
	 * Registered.
	 */
	private void setStatusText(String status) {

		if (status == null || status.equals("null")) {
		} else {
			if (SipEngine.getInstance().callSession.isActive()) {

				if (status == "Connected") {
					statusView.setTextColor(Color.parseColor("green"));
					statusView.setText(status);
				}

				if (status != "Registered") {
					statusView.setText(status);
				}

			} else if (!SipEngine.getInstance().callSession.isActive()) {

				statusView.setText(status);
				statusView.setTextColor(Color.parseColor("black"));
			}

		}
	}

	/**
	 * Looks up the contact photo for a number. It falls back to the bundled unknown image when
	 * there is no match, no photo, or the photo cannot be loaded.
	 */
	private Bitmap getContactPhoto(String s) {
		int defaultImageResId = R.drawable.unknown;
		Bitmap bm = null;
		Cursor cursor;
		ContentResolver cr = getContentResolver();
		Uri uri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(s));

		// Only the PHOTO_URI column is requested, and the first matching contact is used.
		cursor = cr.query(uri, new String[] { ContactsContract.Contacts.PHOTO_URI },
				null, null, null);

		// The cursor is closed on each branch before any decoding, since every branch returns.
		if (cursor.moveToFirst()) {

			String columnName = ContactsContract.Contacts.PHOTO_URI;
			int columnIndex = cursor.getColumnIndex(columnName);
			String strImage = cursor.getString(columnIndex);
			cursor.close();

			if (strImage == null || strImage.equals("")) {

				bm = BitmapFactory.decodeResource(getResources(),
						defaultImageResId);

				return bm;
			} else {

				// getBitmap loads the full image from the photo URI. Any failure, not only a
				// missing file, falls back to the unknown image.
				try {
					bm = MediaStore.Images.Media.getBitmap(cr,
							Uri.parse(strImage));
					return bm;
				} catch (FileNotFoundException e) {

					bm = BitmapFactory.decodeResource(getResources(),
							defaultImageResId);
					return bm;
				} catch (IOException e) {

					bm = BitmapFactory.decodeResource(getResources(),
							defaultImageResId);
					return bm;
				} catch (Exception e) {

					bm = BitmapFactory.decodeResource(getResources(),
							defaultImageResId);
					return bm;
				}
			}
		} else {

			cursor.close();
			bm = BitmapFactory.decodeResource(getResources(), defaultImageResId);
			return bm;
		}
	}

	/**
	 * Rebuilds the pending list from prefs in the array_size/Status_i layout that onEvent writes.
	 * The theme string depends on prefRtpMode: "0" selects one value, and anything else, including
	 * a missing key, selects the other.
	 */
	private void loadOptimizationList() {
		String rtpMode = prefs.getString(DialerActivity.prefRtpMode, "1");

		if (rtpMode.equals("0")) {
			DialerActivity.themeName = "001:nnrrsg:16";
		} else {
			DialerActivity.themeName = "001:bbxxxx:16";
		}
		// The list is cleared first, so a second call does not duplicate entries; with no
		// array_size key the list ends up empty.
		DialerActivity.pendingList.clear();
		int size = prefs.getInt("array_size", 0);
		for (int i = 0; i < size; i++) {
			// A missing Status_i key adds a null entry rather than being skipped, so the list
			// length always equals array_size.
			DialerActivity.pendingList.add(prefs.getString("Status_" + i, null));
		}
	}

	private void clearNumber() {
		numberInput.setText("");
	}

	@Override
	public void onRefused() {
		// runOnUiThread lets this be called from any thread. Dismissing the loading dialog and
		// clearing both flags allows the next 2018 or 2019 status to send a new request.
		instance.runOnUiThread(new Runnable() {
			public void run() {

				if (instance.loadingDialog != null) {
					instance.runOnUiThread(new Runnable() {
						public void run() {
							instance.loadingDialog.dismiss();
						}
					});
				}

				loadingAfterReset = false;
				loadingAfterTimeout = false;

				Toast.makeText(appContext, "Invalid opcode!",
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * With finish true, OK also turns off auto-login, resets RegistrationListener.reported, closes
	 * this screen and opens StartActivity; with false it only closes the dialog. The receiver uses
	 * true for 2016 and false for 2017.
	 */
	public void showMessageDialog(String message, boolean finish) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setPositiveButton("OK",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						if (finish == true) {
							SharedPreferences.Editor editor = PreferenceManager
									.getDefaultSharedPreferences(MainActivity.this)
									.edit();
							editor.putBoolean(DialerActivity.prefUserAutologin,
									false);
							editor.commit();
							editor.apply();

							RegistrationListener.reported = false;

							MainActivity.this.finish();

							startActivity(new Intent(MainActivity.this,
									StartActivity.class));
						}
					}

				});

		builder.create().show();
	}

	@Override
	public void onEvent(e reply) {
		// The flags are cleared on the UI thread, after the status broadcasts already queued
		// there, as onRefused and onTimeout do; a second receiver of the same 2018 or 2019 then
		// still sees its request loading.
		runOnUiThread(new Runnable() {
			public void run() {
				loadingAfterReset = false;
				loadingAfterTimeout = false;
			}
		});
		// The five strings are taken from the reply on the calling thread, before the UI work is
		// posted, and the posted block captures them.
		String outbound = reply.e("out").e();

		String balance = reply.e("bal").e();
		String server = reply.e("si").e();
		String header = reply.e("hd").e();
		String footer = reply.e("ft").e();

		// When reply.d("ptime") is false, ptimeConfig keeps its last value and that older JSON is
		// applied again below.
		if (reply.d("ptime")) {

			ptimeConfig = reply.e("ptime").e();

		}

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				try {

					// One editor gathers every change, from the ptime JSON through hosts, ports
					// and texts, and all of it is committed together at the end.
					SharedPreferences.Editor editor = PreferenceManager
							.getDefaultSharedPreferences(appContext).edit();

					if (ptimeConfig != null) {

						// A malformed ptime string throws here, outside the inner try, so the
						// outer catch skips all host, port and text updates and only dismisses the
						// dialog.
						JSONObject jsonRootObject = new JSONObject(ptimeConfig);

						// A missing type, mode or values key throws JSONException. The empty catch
						// then skips the rest of the ptime handling, but the host and port updates
						// after it still run.
						try {

							// Type R with mode 1 or 2 and type F with mode 1 each replace the
							// pending list with the comma-separated values and set exactly one of
							// rtpRandMod1, rtpRandMod2 and rtpFixed. For example
							// {"type":"R","mode":"2","values":"a,b"} gives the list a, b with only
							// rtpRandMod2 true. Any other type or mode leaves the list and the
							// three flags as they were.
							if (jsonRootObject.getString("type").equals("R") == true) {

								if (jsonRootObject.getString("mode").equals("1") == true) {
									DialerActivity.pendingList.clear();
									String str_array[] = jsonRootObject.getString(
											"values").split(",");
									for (int a = 0; a < str_array.length; a++) {
										DialerActivity.pendingList
												.add(str_array[a]);
									}

									editor.putBoolean(DialerActivity.rtpRandMod1,
											true);
									editor.putBoolean(DialerActivity.rtpRandMod2,
											false);
									editor.putBoolean(DialerActivity.rtpFixed, false);

									editor.commit();
									editor.apply();
								}
								if (jsonRootObject.getString("mode").equals("2") == true) {
									DialerActivity.pendingList.clear();
									String str_array[] = jsonRootObject.getString(
											"values").split(",");
									for (int a = 0; a < str_array.length; a++) {
										DialerActivity.pendingList
												.add(str_array[a]);

									}

									editor.putBoolean(DialerActivity.rtpRandMod1,
											false);
									editor.putBoolean(DialerActivity.rtpRandMod2,
											true);
									editor.putBoolean(DialerActivity.rtpFixed, false);
									editor.commit();
									editor.apply();
								}
							}

							if (jsonRootObject.getString("type").equals("F") == true) {

								if (jsonRootObject.getString("mode").equals("1") == true) {
									DialerActivity.pendingList.clear();
									String str_array[] = jsonRootObject.getString(
											"values").split(",");
									for (int a = 0; a < str_array.length; a++) {
										DialerActivity.pendingList
												.add(str_array[a]);

									}

									editor.putBoolean(DialerActivity.rtpRandMod1,
											false);
									editor.putBoolean(DialerActivity.rtpRandMod2,
											false);
									editor.putBoolean(DialerActivity.rtpFixed, true);
									editor.commit();
									editor.apply();

								}
							}

							// An rtpmode of "1" stores "1" and any other non-null value stores
							// "0"; loadOptimizationList reads this back to choose the theme.
							if (jsonRootObject.has("rtpmode") == true
									&& !jsonRootObject.isNull("rtpmode")) {
								if (jsonRootObject.getString("rtpmode").equals("1") == true) {
									editor.putString(DialerActivity.prefRtpMode, "1");
								} else {
									editor.putString(DialerActivity.prefRtpMode, "0");
								}

							}

							// payload is copied as text under prefPayloadType only when present
							// and non-null; otherwise the old value stays.
							if (jsonRootObject.has("payload") == true
									&& !jsonRootObject.isNull("payload")) {

								editor.putString(DialerActivity.prefPayloadType,
										jsonRootObject.getString("payload"));
							}

							// Mirrors the list into the array_size and Status_i keys that
							// loadOptimizationList reads. Keys beyond the new size stay in prefs
							// but are ignored on reload, because array_size bounds the read. An
							// empty list writes nothing, so the old array_size stays.
							for (int a = 0; a < DialerActivity.pendingList.size(); a++) {
								editor.putInt("array_size",
										DialerActivity.pendingList.size());
								editor.remove("Status_" + a);
								editor.putString("Status_" + a,
										DialerActivity.pendingList.get(a));
								editor.commit();
								editor.apply();
							}

						} catch (Exception e) {

						}
					}

					// A server value with a colon is split into host and port; for example
					// "h:5070" stores host h and port 5070. The -1 limit keeps a trailing empty
					// part, so "h:" stores an empty port. Without a colon only the host is written
					// and the old port stays.
					if (server.indexOf(":") != -1) {
						try {
							editor.putString(DialerActivity.prefUserPort,
									server.split(":", -1)[1]);
							editor.putString(DialerActivity.prefUserHost,
									server.split(":")[0]);
						} catch (Exception e) {

						}
					} else {
						editor.putString(DialerActivity.prefUserHost, server);
					}

					// Same host:port split for the outbound proxy, with the same fallback of
					// keeping the old port when there is no colon.
					if (outbound.indexOf(":") != -1) {
						try {
							editor.putString(DialerActivity.prefOutboundHost,
									outbound.split(":")[0]);
							editor.putString(DialerActivity.prefOutboundPort,
									outbound.split(":", -1)[1]);

						} catch (Exception e) {

						}
					} else {
						editor.putString(DialerActivity.prefOutboundHost, outbound);
					}

					// Header, footer and balance URL are stored as given; a null value removes the
					// key, and onCreate treats a missing footer or the text "null" as absent.
					editor.putString(DialerActivity.footerText, footer);
					editor.putString(DialerActivity.headerText, header);
					editor.putString(DialerActivity.balanceUrl, balance);
					// sipUsername is stored back under keyOpcode, so the next onCreate reads and
					// sends the same value.
					editor.putString(DialerActivity.keyOpcode, sipUsername);
					editor.commit();
					editor.apply();

					// server is never null here, because the indexOf call above would already
					// have thrown. So this branch always runs: it clears both loading
					// flags and re-registers with the new settings.
					if (server != null) {
						loadingAfterReset = false;
						loadingAfterTimeout = false;

						DialerActivity.autoLogin = true;

						// These run only after the settings were committed, so the new host, port
						// and RTP prefs are already written when loadAccount and register run.
						SettingsPreferenceActivity.loadAccount(appContext);

						try {

							SipEngine.getInstance().register();

						} catch (Exception e) {

						}
					}

					// The loading dialog is dismissed last, after registration has been started.
					if (instance.loadingDialog != null) {
						StartActivity.instance.runOnUiThread(new Runnable() {
							public void run() {
								instance.loadingDialog.dismiss();
							}
						});
					}

				} catch (Exception e) {
					// On any failure above, the non-cancelable dialog is still dismissed, so the
					// screen is not left blocked.
					if (instance.loadingDialog != null) {
						instance.runOnUiThread(new Runnable() {
							public void run() {
								instance.loadingDialog.dismiss();
							}
						});
					}
					e.printStackTrace();
				}
			}
		});

	}

	@Override
	public void onTimeout() {

		// Same cleanup as onRefused, with a timeout toast; clearing both flags lets the next 2018
		// or 2019 status retry.
		instance.runOnUiThread(new Runnable() {
			public void run() {

				if (instance.loadingDialog != null) {
					instance.runOnUiThread(new Runnable() {
						public void run() {
							instance.loadingDialog.dismiss();
						}
					});
				}

				loadingAfterReset = false;
				loadingAfterTimeout = false;

				Toast.makeText(appContext, "Connection Timeout!",
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Sets the chronometer base to the current elapsed time so it counts from 0:00. It is posted
	 * with runOnUiThread so any thread can call it, and callTimer is re-bound when the in-call
	 * layout is shown, so the timer on the current layout is the one started.
	 */
	public void startCallTimer() {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {

					MainActivity.this.callTimer.setBase(SystemClock
							.elapsedRealtime());
					callTimer.start();

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	@SuppressLint("ResourceAsColor")
	public void numberOnClick(View view) {

		// A press is ignored once the field holds 40 characters, so typed input reaches at most 40
		// characters, and an ignored press shows no blink.
		if (numberInput.getText().toString().length() < 40) {
			// A 100 ms fade to transparent, played once forward and once reversed, so the key
			// blinks for about 200 ms.
			Animation anim = new AlphaAnimation(1.0f, 0.0f);
			anim.setDuration(100); // You can manage the time of the blink with
									// this parameter
			anim.setInterpolator(new LinearInterpolator());

			anim.setBackgroundColor(android.R.color.white);
			anim.setRepeatCount(1);
			anim.setRepeatMode(Animation.REVERSE);
			view.startAnimation(anim);

			// Maps each keypad view id to its character; the plus sign comes only from the long
			// press on zero set up in onCreate.
			switch (view.getId()) {
			case R.id.num_one:
				appendDigit("1");
				break;
			case R.id.num_two:
				appendDigit("2");
				break;
			case R.id.num_three:
				appendDigit("3");
				break;
			case R.id.num_four:
				appendDigit("4");
				break;
			case R.id.num_five:
				appendDigit("5");
				break;
			case R.id.num_six:
				appendDigit("6");
				break;
			case R.id.num_seven:
				appendDigit("7");
				break;
			case R.id.num_eight:
				appendDigit("8");
				break;
			case R.id.num_nine:
				appendDigit("9");
				break;
			case R.id.num_star:
				appendDigit("*");
				break;
			case R.id.num_zero:
				appendDigit("0");
				break;
			case R.id.num_hash:
				appendDigit("#");
				break;
			}
		}

	}

	/**
	 * Call history and scan results both carry the chosen number in the result extra. A contact
	 * pick reads HAS_PHONE_NUMBER for the first row, then reads phone rows; each one read
	 * overwrites the field, so the last wins. Other request codes go to the else branch.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		String result;


		if (requestCode == requestCallHistory && resultCode == Activity.RESULT_OK) {
			result = data.getStringExtra("result");
			numberInput.setText(result);
		}

		if (requestCode == requestScan && resultCode == Activity.RESULT_OK) {
			result = data.getStringExtra("result");
			numberInput.setText(result);
		}

		if (requestCode == requestContact) {
			if (data != null) {

				boolean hasPhone;

				if (Activity.RESULT_OK == resultCode) {

					clearNumber();
					Uri contactData = data.getData();
					Cursor cursor = getContentResolver().query(contactData,
							null, null, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						String id = cursor
								.getString(cursor
										.getColumnIndex(ContactsContract.Contacts._ID));

						String hasPhoneText = cursor
								.getString(cursor
										.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
						// HAS_PHONE_NUMBER holds "1" or "0"; only "1", in any case, counts as
						// true.
						hasPhone = Boolean
								.parseBoolean(hasPhoneText
										.equalsIgnoreCase("1") ? "true" : "false");

						if (hasPhone) {
							Cursor phones = getContentResolver().query(
									ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
									null,
									ContactsContract.CommonDataKinds.Phone._ID
											+ " = ?", new String[] { id }, null);

							while (phones.moveToNext()) {
								String number = phones
										.getString(phones
												.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

								// Every run of characters other than letters and digits is
								// dropped, so "+1 (555) 010-0000" becomes "15550100000" and the
								// plus sign is lost.
								String digits = number.replaceAll(
										"[^a-zA-Z0-9]+", "");

								numberInput.setText(digits);

							}

							phones.close();

						}
					}
					if (cursor != null) {
						cursor.close();
					}

				}
			}
		} else {
			// An OK from requestCall re-invites the session, clears the field and shows the
			// hang-up button; a cancel puts the call on hold; requestSignIn restarts registration.
			if (requestCode == requestCall && Activity.RESULT_OK == resultCode) {

				SipEngine.getInstance().callSession.reinvite();

				clearNumber();

				onCallStatus(null);
			} else if (requestCode == requestCall && resultCode == RESULT_CANCELED) {

				SipEngine.getInstance().callSession.hold();
			} else if (requestCode == requestSignIn) {

				SipEngine.getRegistration().shutdown();
				SipEngine.getInstance().register();
			}

		}

	}

	/**
	 * Back does nothing during an active call. Otherwise, after confirmation, it shuts down
	 * registration, restores audio, marks every phone_book row offline, waits two seconds on a
	 * worker thread, stops the engine and service and kills the process.
	 */
	@Override
	public void onBackPressed() {
		if (!SipEngine.getInstance().callSession.isActive()) {
			new AlertDialog.Builder(this)
					.setTitle("Exit")
					.setMessage("Do you want to Exit ?")
					.setNegativeButton(android.R.string.no, null)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0,
										int arg1) {

									SipEngine.getRegistration().shutdown();
									final ProgressDialog dialog = new ProgressDialog(
											MainActivity.this);
									dialog.setMessage("Please wait Signing out...");
									dialog.show();

									setVolumeControlStream(savedVolumeStream);
									AudioRouteManager.restoreAudioState();

									Thread thread = new Thread() {
										public void run() {

											try {

												SipEngine.getInstance()
														.stopForeground(true);

												ContentValues values = new ContentValues();
												values.put("status", "offline");
												dbHelper.open();
												dbHelper.update("phone_book",
														values, null, null);
												dbHelper.helper.close();

											} catch (Exception ignore) {
											}
											try {
												// The steps after the two-second sleep run in order,
												// and killProcess ends every thread of the app, so
												// nothing after it runs.
												sleep(2000);

												SipEngine.getInstance().shutdown();

												stopService(DialerActivity.launchIntent);

												dialog.dismiss();

												MainActivity.this.finish();

												android.os.Process
														.killProcess(android.os.Process
																.myPid());

											} catch (Exception e) {
												e.printStackTrace();
											}

										}
									};
									thread.start();

								}
							}).create().show();

		}

	}

	/**
	 * Tracks SCO routing as toggled by onBluetooth; onCallEnd turns SCO off when it is set.
	 */
	boolean bluetoothOn = false;

	/**
	 * Toggles audio routing through a Bluetooth headset with SCO and swaps the button icon.
	 * Exceptions from the audio manager are ignored.
	 */
	public void onBluetooth(View v) {

		ImageButton bluetooth = (ImageButton) findViewById(R.id.call_bluetooth);


		try {

			if (bluetoothOn == false) {
				audioManager.setBluetoothScoOn(true);
				audioManager.startBluetoothSco();
				bluetoothOn = true;
				bluetooth.setImageResource(R.drawable.ic_bluetooth_on);

				bluetooth.setColorFilter(Color.argb(255, 255, 255, 255));

			} else {
				audioManager.setBluetoothScoOn(false);
				audioManager.stopBluetoothSco();
				bluetoothOn = false;
				bluetooth.setImageResource(R.drawable.ic_bluetooth);

			}

		} catch (Exception e) {
		}

	}

	/**
	 * Calls are refused while the status text equals the text for 403, 1001 or 2018. An empty
	 * field is filled with the most recent call-log entry instead of dialing, so a second press
	 * dials it. A non-empty number is looked up for a display name, logged with an incremented
	 * call count, shown on the in-call layout and dialed.
	 */
	public void onCallClick(View view) {

		if (!statusView.getText().toString()
				.equals(SettingsPreferenceActivity.getStatusText(403))
				&& !statusView.getText()
						.toString()
						.equals(SettingsPreferenceActivity.getStatusText(1001))
				&& !statusView.getText()
						.toString()
						.equals(SettingsPreferenceActivity.getStatusText(2018))) {

			// Each new call starts with the speaker flag off and the microphone transmitting.
			speakerOn = false;
			muted = false;
			RtpPlayer.transmitting = true;

			String number = numberInput.getText().toString();

			if ("".equals(number)) {

				// The row with the highest _id is read; a repeat call below deletes and reinserts
				// a number's row rather than updating it in place.
				dbHelper.query = "select * from contacts_log ORDER BY _id DESC LIMIT 1";
				dbHelper.open();
				Cursor cursor = dbHelper.query(dbHelper.query);

				if (cursor != null) {


					if (cursor.moveToFirst()) {
						try {
							String id = cursor.getString(cursor
									.getColumnIndex("contact_id"));
							numberInput.setText(id);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					cursor.close();
				}
				dbHelper.helper.close();
			} else {

				if (!"".equals(number)) {

					inCall = true;
					String name;

					if (number.equals("false") && number.length() <= 0) {
						name = null;
					} else {

						Context context = getApplicationContext();

						Cursor cursor = context.getContentResolver().query(
								Uri.withAppendedPath(
										ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
										Uri.encode(number)),
								new String[] { "display_name" }, null, null,
								null);
						if (cursor == null) {
							name = null;
						} else {

							if (cursor.moveToFirst()) {
								name = cursor.getString(cursor
										.getColumnIndex("display_name"));
							} else {
								name = null;
							}

							if (cursor != null && !cursor.isClosed()) {
								cursor.close();
							}
							// A number with no contact match gets "Unknown", which statusName
							// below replaces with the app name.
							if (name == null) {
								name = "Unknown";
							}

						}

						// Whitespace is removed after the name lookup but before logging and
						// dialing, so "555 0100" is looked up as typed and then logged and dialed
						// as "5550100".
						number = number.replaceAll("\\s", "");

						try {

							loadOptimizationList();

							// A result of -1 is treated as not yet logged and inserts a first row
							// with count 1. Otherwise the old row is deleted and a new one
							// inserted with count n+1, so 3 becomes 4.
							int timesCalled = dbHelper.getNoOfTimes(number, "1",
									accountId);

							if (timesCalled == -1) {

								dbHelper.insertLog(number, "1", "1", name,
										accountId, "00.00");

							} else {

								dbHelper.open();

								dbHelper.delete("contacts_log",
										"contact_id=" + DatabaseUtils.sqlEscapeString(number));

								dbHelper.helper.close();

								dbHelper.insertLog(number, "1",
										String.valueOf(timesCalled +1), name,
										accountId, "00.00");

							}

						} catch (Exception e) {
							e.printStackTrace();
						}

					}

					String statusName = name;

					if (statusName.equals("Unknown")) {
						statusName = getResources().getString(
								R.string.app_name);

					}

					// Swapping layouts replaces the views, so statusView, dtmfNumLayout and
					// callTimer are looked up again from the in-call layout.
					setContentView(R.layout.activity_aftercall);
					ImageView img = (ImageView) findViewById(R.id.caller_imageview);
					Bitmap photo = getContactPhoto(number);
					img.setImageBitmap(photo);

					statusView = (TextView) findViewById(R.id.statusMsg);
					dtmfNumLayout = (TableLayout) findViewById(R.id.dtmf_Num_layout);

					TextView nameView = (TextView) findViewById(R.id.phno);

					// The number line under the name is centered, white and drawn at 60 percent of
					// the text size.
					Spannable wordtoSpan = new SpannableString(number);

					wordtoSpan.setSpan(new AlignmentSpan.Standard(
							Layout.Alignment.ALIGN_CENTER), 0, wordtoSpan.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

					wordtoSpan.setSpan(new RelativeSizeSpan(.6f), 0,
							wordtoSpan.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

					wordtoSpan.setSpan(new ForegroundColorSpan(
							android.graphics.Color.WHITE), 0,
							wordtoSpan.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

					nameView.setText(TextUtils.concat(statusName, "\n",
							wordtoSpan));

					callTimer = (Chronometer) findViewById(R.id.callTimer);

					// Dialing comes last, once the in-call views are bound, so the status updates
					// that follow reach statusView and callTimer on the new layout.
					SipEngine.getInstance().callSession.dial(number);

				}
			}
		}

	}

	public void onCallConf(View view) {

	}

	/**
	 * Set when a number is dialed and cleared in onCallEnd; it switches appendDigit to DTMF and
	 * blocks the options menu.
	 */
	boolean inCall = false;

	/**
	 * Hangs up off the UI thread, restores the dialer layout and audio routing, then re-runs
	 * onCreate to rebuild the view bindings.
	 */
	public void onCallEnd(View view) {

		// Passing null only dismisses the volume dialog if one was opened.
		onSettingsPad(null);

		inCall = false;

		appContext.stopService(new Intent(appContext,
				ProximityService.class));

		setVolumeControlStream(savedVolumeStream);

		// hangUp runs on its own thread so the layout can switch back without waiting for it;
		// errors are only printed.
		Thread hangUpThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {

					SipEngine.getInstance().callSession.hangUp();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		hangUpThread.start();
		setContentView(R.layout.activity_main);

		// SCO is turned off here so the next call starts on normal routing.
		if (bluetoothOn == true) {

			bluetoothOn = false;
			audioManager.setBluetoothScoOn(false);
			audioManager.stopBluetoothSco();
		}

		// onCreate is called directly, not through the framework, so it redoes the receiver
		// registration, the tone generator, register() and StartActivity.instance.finish(); the
		// receiver and tone generator of the first run are let go first.
		unregisterReceiver(statusReceiver);
		toneGenerator.release();
		onCreate(new Bundle());
	}

	public void onCallHistoryClick(View view) {

		Intent intent = new Intent(this, ListCallLogs.class);
		startActivityForResult(intent, requestCallHistory);
	}

	public void onCallHold(View view) {

	}

	boolean speakerOn = false;

	/**
	 * The ADJUST_SAME call leaves the volume unchanged but shows the system volume panel; the
	 * toggle then flips the speakerphone and its icon.
	 */
	public void onCallLoud(View view) {
		ImageButton speaker = (ImageButton) findViewById(R.id.call_loud);

		audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
				AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);

		if (!speakerOn) {
			speakerOn = true;
			audioManager.setSpeakerphoneOn(true);
			speaker.setImageResource(R.drawable.speakerloud);
		} else {
			speakerOn = false;
			audioManager.setSpeakerphoneOn(false);
			speaker.setImageResource(R.drawable.speaker);
		}

	}

	/**
	 * Hides the dial button and shows hang-up; both are looked up in whichever layout is current.
	 */
	public void onCallStatus(View view) {

		ImageButton dialButton;
		ImageButton endButton;

		dialButton = (ImageButton) findViewById(R.id.phone_dial);
		endButton = (ImageButton) findViewById(R.id.phone_end);

		dialButton.setVisibility(View.GONE);
		endButton.setVisibility(View.VISIBLE);

	}

	boolean muted = false;

	/**
	 * Mute stops RtpPlayer from transmitting rather than muting through AudioManager; onCallClick
	 * sets transmitting back to true for each new call.
	 */
	public void onCallmute(View view) {

		ImageButton mute = (ImageButton) findViewById(R.id.call_mute);

		if (!muted) {

			RtpPlayer.transmitting = false;

			muted = true;
			mute.setImageResource(R.drawable.muted);

		} else {

			RtpPlayer.transmitting = true;
			muted = false;
			mute.setImageResource(R.drawable.mutee);
		}

	}

	/**
	 * The picker is limited to phone entries, and its result comes back to onActivityResult under
	 * requestContact.
	 */
	public void onContactClick(View view) {

		Intent intent = new Intent(Intent.ACTION_PICK,
				ContactsContract.Contacts.CONTENT_URI);

		intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
		startActivityForResult(intent, requestContact);

	}

	/**
	 * Opens the contact editor prefilled with the typed number. The result reuses requestContact,
	 * so a saved contact goes through the same branch as a pick.
	 */
	@SuppressLint("InlinedApi")
	public void onContactadd(View view) {

		String number = numberInput.getText().toString();
		Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
		intent.putExtra("finishActivityOnSaveCompleted",
				true);
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
		activity.startActivityForResult(intent, requestContact);
	}

	/**
	 * Runs at launch and again from onCallEnd. The volume stream is saved before super, the
	 * receiver is registered before register() so status codes from it are caught, and instance is
	 * set before any callback reads it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		savedVolumeStream = getVolumeControlStream();

		super.onCreate(savedInstanceState);

		IntentFilter statusFilter = new IntentFilter(
				DialerActivity.broadcastAction);
		// Android 13 added the export flag for runtime receivers; marking it not exported keeps
		// other apps from sending it status codes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(statusReceiver, statusFilter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(statusReceiver, statusFilter);
		}
		instance = this;
		StartActivity.appContext = getApplicationContext();
		setContentView(R.layout.activity_main);
		balanceView = (TextView) findViewById(R.id.balance);
		dbHelper = new CallLogStore(this);

		StrictMode.ThreadPolicy policy;
		// permitAll lifts StrictMode's thread checks, so database and other blocking calls on the
		// main thread are not flagged.
		policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

		StrictMode.setThreadPolicy(policy);
		activity = this;

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		String footer = prefs.getString(DialerActivity.footerText, null);
		// StartActivity.instance is finished on every run, including each re-run from onCallEnd.
		StartActivity.instance.finish();
		balanceUrl = prefs.getString(DialerActivity.balanceUrl, null);

		accountId = prefs.getString(DialerActivity.prefUserHost, "");
		rememberFlag = prefs.getBoolean(DialerActivity.prefUserAutologin, false);
		showAdsFlag = prefs.getBoolean(DialerActivity.prefShowAds, false);

		logoText = prefs.getString(DialerActivity.headerText, null);

		menuSettingsVisible = prefs.getBoolean(DialerActivity.prefShowSettings, false);

		sipUsername = prefs.getString(DialerActivity.keyOpcode, null);

		footerView = (TextView) findViewById(R.id.footer);


		if (footer != null && !footer.equals("null")) {
			footerView.setText(footer);
		}

		// The action bar shows only the custom layout, whose button carries the stored header text
		// when one is set.
		ActionBar bar = getActionBar();
		bar.setDisplayHomeAsUpEnabled(false);
		bar.setDisplayShowHomeEnabled(false);

		bar.setDisplayShowTitleEnabled(false);
		bar.setDisplayUseLogoEnabled(false);

		bar.setDisplayShowCustomEnabled(true);

		ActionBar.LayoutParams params = new ActionBar.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		View customNav = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.actionbar_layout, null);

		Button logoButton = (Button) customNav.findViewById(R.id.logo1);

		bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.footer_bg));

		if (logoText != null) {
			logoButton.setText(logoText);
		}

		bar.setCustomView(customNav, params);

		// A new tone generator is made on each run; onCallEnd releases the old one before calling
		// onCreate again.
		toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 0);
		appContext = getApplicationContext();

		// Records the current audio state so restoreAudioState on exit can put it back.
		AudioRouteManager.saveAudioState();
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);


		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		beforeDialRow = (TableRow) findViewById(R.id.beforeDialRow);
		afterDialRow = (TableRow) findViewById(R.id.afterDialRow);

		callTimer = (Chronometer) findViewById(R.id.callTimer);

		LinearLayout zeroKey;
		ImageButton backDelete;

		zeroKey = (LinearLayout) findViewById(R.id.num_zero);
		backDelete = (ImageButton) findViewById(R.id.backDelete);
		numberInput = (EditText) findViewById(R.id.dailedNumber);
		initialNumber = getIntent().getStringExtra("PhoneNumber");
		numberInput.setText(initialNumber);
		statusView = (TextView) findViewById(R.id.statusMsg);

		try {

			// The pending list is loaded before register runs; a failure in either is ignored and
			// the dialer stays usable.
			loadOptimizationList();

			SipEngine.getInstance().register();

		} catch (Exception e) {

		}

		// With a caret, removes the character before it and moves the caret left, so "1234" with
		// the caret at 2 becomes "134" with the caret at 1. With a selection, removes the selected
		// range and leaves the caret at its start. With the caret at 0 and no selection nothing
		// changes.
		backDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectionStart = numberInput.getSelectionStart();
				selectionEnd = numberInput.getSelectionEnd();
				textBeforeDelete = numberInput.getText().toString();
				String result = textBeforeDelete;
				if (selectionStart != 0 || selectionEnd != 0) {
					if (selectionStart == selectionEnd && selectionStart > 0) {
						// delete the character before the cursor
						result = textBeforeDelete.substring(0, selectionStart);
						String afterCursor = textBeforeDelete.substring(
								selectionStart,
								textBeforeDelete.getBytes().length);
						result = result.substring(0, result.getBytes().length
								- 1)
								+ afterCursor;
						selectionStart -= 1;
					} else if(selectionStart != selectionEnd){
						result = textBeforeDelete.substring(0, selectionStart) + textBeforeDelete.substring(selectionEnd, textBeforeDelete.getBytes().length);						
					}
				}
				numberInput.setText(result);
				numberInput.setSelection(selectionStart);
			}
		});

		// A long press on zero inserts a plus sign at the cursor.
		zeroKey.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				appendDigit("+");
				return true;
			}
		});
		// A long press on delete clears the whole number.
		backDelete.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				clearNumber();
				return true;
			}
		});
	}

	/**
	 * Item 0 of the menu resource is shown only when prefShowSettings was true at the last
	 * onCreate.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.main, menu);

		if (menuSettingsVisible) {

			menu.getItem(0).setVisible(true);
		} else {
			menu.getItem(0).setVisible(false);
		}

		return true;
	}

	/**
	 * Each broadcast with a status extra first updates the status text through getStatusText, then
	 * acts on the code: 402, 2003, 2004, 2005 and 2007 end the call; 2008 moves volume keys to the
	 * call stream and starts the timer; 2009 only moves the stream; 2013 shows 0:00; 2016 and 2017
	 * show messages. A missing extra reads as -1 and is ignored.
	 */
	private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			// fetchOpcode is refreshed on every broadcast, even one without a status.
			DialerActivity.fetchOpcode = sipUsername;

			if (intent.getIntExtra("status", -1) != -1) {


				setStatusText(SettingsPreferenceActivity
						.getStatusText(intent.getIntExtra("status", -1)));

				switch (intent.getIntExtra("status", -1)) {
				case 402:
					onCallEnd(null);

					break;
				case 2003:
					onCallEnd(null);

					break;
				case 2004:
					onCallEnd(null);

					break;
				case 2005:
					try {

						// 2005 also stops the media player and closes a showing incoming-call
						// screen before ending the call; failures there are ignored.
						if (IncomingCallActivity.instance != null) {
							DialerActivity.getMediaEngine().stopPlayer();
							IncomingCallActivity.instance.finish();
						}

					} catch (Exception e) {
					}

					onCallEnd(null);

					break;
				case 2007:
					onCallEnd(null);

					break;
				case 2008:

					setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
					startCallTimer();

					break;
				case 2009:

					setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
					break;
				case 2011:
					// 2011 hands the update to AppUtils, then sends a broadcast with a fixed
					// custom action and no extras.
					AppUtils.handleStatusUpdate(appContext);

					Intent customIntent = new Intent();

					customIntent.setAction("com.tutorialspoint.CUSTOM_INTENT");

					MainActivity.this.sendBroadcast(customIntent);
					break;
				case 2013:

					MainActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							try {

								callTimer.setText("0:00");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

					break;

				case 2016:
					showMessageDialog("Please Contact Administrator", true);

					break;
				case 2017:
					showMessageDialog("Call Limit Exceed!", false);
					break;
				// 2018 and 2019 re-request the account configuration with sendOpcode. The loading
				// flags stop a second request until its reply, refusal or timeout clears them.
				// Nothing is sent during an active call or without a connected network.
				case 2018:

					if (!SipEngine.getInstance().callSession.isActive()
							&& !loadingAfterReset) {

						ConnectivityManager cm = (ConnectivityManager) MainActivity.this
								.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo activeNetwork = cm
								.getActiveNetworkInfo();
						if (activeNetwork != null
								&& activeNetwork.isConnected()
								&& activeNetwork.isAvailable()) {

							RegistrationListener.reported = false;
							DialerActivity.autoLogin = true;
							loadingAfterReset = true;

							// onEvent, onRefused and onTimeout all dismiss this dialog, so it
							// has to be assigned before sendOpcode is called.
							loadingDialog = new ProgressDialog(
									MainActivity.this);
							loadingDialog.setTitle("Loading");
							loadingDialog.setCancelable(false);
							loadingDialog
									.setMessage("Please wait loading...");
							loadingDialog.show();

							SipEngine.getInstance().sendOpcode(sipUsername);
						} else {
							Toast.makeText(MainActivity.this.getApplicationContext(),
									"Please Check your Internet Connection",
									Toast.LENGTH_SHORT).show();
						}
					}
					break;
				// Same flow as 2018 but guarded by loadingAfterTimeout, so a 2018 and a 2019
				// request can be pending together; onEvent clears both flags.
				case 2019:
					if (!SipEngine.getInstance().callSession.isActive()
							&& !loadingAfterTimeout) {

						ConnectivityManager cm = (ConnectivityManager) MainActivity.this
								.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo activeNetwork = cm
								.getActiveNetworkInfo();
						if (activeNetwork != null
								&& activeNetwork.isConnected()
								&& activeNetwork.isAvailable()) {

							RegistrationListener.reported = false;
							DialerActivity.autoLogin = true;

							loadingAfterTimeout = true;

							loadingDialog = new ProgressDialog(
									MainActivity.this);
							loadingDialog.setTitle("Loading");
							loadingDialog.setCancelable(false);
							loadingDialog
									.setMessage("Please wait loading...");
							loadingDialog.show();

							SipEngine.getInstance().sendOpcode(sipUsername);
						} else {
							Toast.makeText(MainActivity.this.getApplicationContext(),
									"Please Check your Internet Connection",
									Toast.LENGTH_SHORT).show();
						}
					}

					break;
				default:
					break;
				}
			}
		}
	};

	/**
	 * If unregisterReceiver throws, the tone generator release is skipped too, since both share
	 * one try.
	 */
	@Override
	protected void onDestroy() {

		try {
			unregisterReceiver(statusReceiver);
			toneGenerator.release();
		} catch (Exception e) {

		}
		super.onDestroy();
	}

	/**
	 * Signs out without confirmation. The outer thread shuts down registration and restores audio;
	 * a second thread waits two seconds, stops the engine and service and kills the process.
	 */
	public void onExistsClick(View view) {

		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage("Please Wait Signing out...");
		dialog.show();

		Thread thread = new Thread() {
			public void run() {

				try {

					SipEngine.getRegistration().shutdown();

					setVolumeControlStream(savedVolumeStream);
					AudioRouteManager.restoreAudioState();

					Thread thread = new Thread() {
						public void run() {
							try {

								SipEngine.getInstance().stopForeground(true);

							} catch (Exception ignore) {
							}
							try {
								sleep(2000);

								SipEngine.getInstance().shutdown();

								stopService(DialerActivity.launchIntent);

								dialog.dismiss();

								MainActivity.this.finish();

								android.os.Process.killProcess(android.os.Process
										.myPid());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};
					thread.start();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();

	}

	/**
	 * During a call every menu item is ignored. Sign-out resets auto-login, host and ports to 5060
	 * and 345 before the confirmation dialog, so even answering no leaves them reset; yes also
	 * stops the engine and service and returns to StartActivity.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (!inCall) {

			switch (item.getItemId()) {

			case R.id.action_settings:

				Intent intent = new Intent(this, SettingsPreferenceActivity.class);
				startActivity(intent);

				break;
			case R.id.action_signout:

				SharedPreferences.Editor editor = PreferenceManager
						.getDefaultSharedPreferences(this).edit();
				editor.putBoolean(DialerActivity.prefUserAutologin, false);
				editor.putString(DialerActivity.prefUserPort, "5060");
				editor.putString(DialerActivity.prefUserHost, "");
				editor.putString(DialerActivity.prefOutboundHost, "");
				editor.putString(DialerActivity.prefOutboundPort, "345");
				editor.commit();
				editor.apply();

				new AlertDialog.Builder(this)
						.setTitle("Reset Username/Password")
						.setMessage("Do you want to Reset?")
						.setNegativeButton(android.R.string.no, null)
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface arg0,
											int arg1) {

										SharedPreferences.Editor editor = PreferenceManager
												.getDefaultSharedPreferences(MainActivity.this)
												.edit();
										editor.putBoolean(
												DialerActivity.prefUserAutologin,
												false);
										editor.commit();
										editor.apply();

										RegistrationListener.reported = false;
										SipEngine.getInstance().shutdown();

										stopService(DialerActivity.launchIntent);
										MainActivity.this.finish();

										startActivity(new Intent(
												MainActivity.this,
												StartActivity.class));

									}
								}).create().show();

				break;
			default:
				break;
			}
		}

		return true;
	}

	/**
	 * A pendingState of "2" restores a running call on this screen: the dial rows swap, the remote
	 * number is shown and the timer restarts from zero. Resetting it to "1" makes this run once
	 * per request.
	 */
	@Override
	protected void onResume() {

		if (pendingState.equals("2")) {
			setStatusText("connected");

			beforeDialRow.setVisibility(View.GONE);
			afterDialRow.setVisibility(View.VISIBLE);

			clearNumber();

			numberInput.setText(CallSession.lastRemote);
			onCallStatus(null);

			startCallTimer();
		}

		pendingState = "1";
		super.onResume();
	}

	public void onSettingsClick(View view) {
		Intent intent = new Intent(this, ListCDR.class);
		startActivity(intent);
	}

	/**
	 * A null view only dismisses an open dialog. A real view builds a new volume booster dialog
	 * each time, with sliders read from prefs that default to "100".
	 */
	public void onSettingsPad(View view) {

		if (view == null) {
			if (volDialog != null)
				volDialog.dismiss();
		} else {

			volDialog = new Dialog(this);
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.volume_booster_dialog,
					(ViewGroup) findViewById(R.id.vol_booster_layout));

			volDialog.setTitle("Volume Booster");
			volDialog.setContentView(layout);

			final CheckBox micBooster = (CheckBox) volDialog
					.findViewById(R.id.checkbox_MicBooster);
			final CheckBox spkBooster = (CheckBox) volDialog
					.findViewById(R.id.checkbox_SpkBooster);
			final SeekBar volmic = (SeekBar) volDialog
					.findViewById(R.id.seek_volume);
			final SeekBar volspk = (SeekBar) volDialog
					.findViewById(R.id.seek_spk_volume);
			String micvol = prefs.getString(DialerActivity.prefMicVolume, "100");
			String spkvol = prefs.getString(DialerActivity.prefSpkVolume, "100");
			volmic.setProgress(Integer.parseInt(micvol));
			volspk.setProgress(Integer.parseInt(spkvol));

			// A booster counts as on only when both its static flag and its stored pref are true;
			// otherwise its slider is disabled.
			if (DialerActivity.micBoosterEnabled
					&& prefs.getBoolean(DialerActivity.prefVolBooster, false)) {
				volmic.setEnabled(true);
				micBooster.setChecked(true);
			} else {
				volmic.setEnabled(false);
				micBooster.setChecked(false);
			}
			if (DialerActivity.spkBoosterEnabled
					&& prefs.getBoolean(DialerActivity.prefSpkBooster, false)) {
				spkBooster.setChecked(true);
				volspk.setEnabled(true);
			} else {
				spkBooster.setChecked(false);
				volspk.setEnabled(false);
			}

			micBooster.setOnClickListener(new CheckBox.OnClickListener() {

				SharedPreferences.Editor editor = PreferenceManager
						.getDefaultSharedPreferences(MainActivity.this).edit();
				SeekBar volm = (SeekBar) volDialog
						.findViewById(R.id.seek_volume);

				@Override
				public void onClick(View v) {
					if (micBooster.isChecked()) {
						DialerActivity.micBoosterEnabled = true;
						volm.setEnabled(true);
						editor.putBoolean(DialerActivity.prefVolBooster, true);
					} else {
						DialerActivity.micBoosterEnabled = false;
						volm.setEnabled(false);
						editor.putBoolean(DialerActivity.prefVolBooster, false);
					}
					editor.commit();
					editor.apply();
				}
			});

			spkBooster.setOnClickListener(new CheckBox.OnClickListener() {

				SharedPreferences.Editor editor = PreferenceManager
						.getDefaultSharedPreferences(MainActivity.this).edit();
				SeekBar vols = (SeekBar) volDialog
						.findViewById(R.id.seek_spk_volume);

				@Override
				public void onClick(View v) {
					if (spkBooster.isChecked()) {
						DialerActivity.spkBoosterEnabled = true;
						vols.setEnabled(true);
						editor.putBoolean(DialerActivity.prefSpkBooster, true);

					} else {
						DialerActivity.spkBoosterEnabled = false;
						vols.setEnabled(false);
						editor.putBoolean(DialerActivity.prefSpkBooster, false);
					}

					editor.commit();
					editor.apply();
				}
			});

			volmic.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				SharedPreferences.Editor editor = PreferenceManager
						.getDefaultSharedPreferences(MainActivity.this).edit();

				public void onProgressChanged(SeekBar seekBar,
						int progress, boolean fromUser) {

					// The slider maps to a gain of 1 + progress/1000, so progress 100 gives 1.1
					// and 0 gives 1.0. The scale updates live while dragging, but the pref is
					// written only when the drag ends.
					DialerActivity.micVolumeScale = 1
							+ ((double) progress / 1000);

				}

				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				public void onStopTrackingTouch(SeekBar seekBar) {

					DialerActivity.micVolumeScale = 1
							+ ((double) seekBar.getProgress() / 1000);
					editor.putString(DialerActivity.prefMicVolume,
							String.valueOf(seekBar.getProgress()));
					editor.commit();
					editor.apply();

				}
			});

			volspk.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				SharedPreferences.Editor editor = PreferenceManager
						.getDefaultSharedPreferences(MainActivity.this).edit();

				public void onProgressChanged(SeekBar seekBar,
						int progress, boolean fromUser) {

					// Same mapping for the speaker scale: progress 250 gives 1.25.
					DialerActivity.spkVolumeScale = 1
							+ ((double) progress / 1000);

				}

				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				public void onStopTrackingTouch(SeekBar seekBar) {

					DialerActivity.spkVolumeScale = 1
							+ ((double) seekBar.getProgress() / 1000);
					editor.putString(DialerActivity.prefSpkVolume,
							String.valueOf(seekBar.getProgress()));
					editor.commit();
					editor.apply();

				}
			});

			volDialog.show();

		}

	}

	/**
	 * Slides the DTMF pad in from its own height when showing and out by the same distance when
	 * hiding. INVISIBLE keeps the pad's space in the layout, so getHeight still gives the slide
	 * distance next time.
	 */
	public void showKeypadClick(View view) {
		ImageButton keypad = (ImageButton) findViewById(R.id.show_dtmf);

		if (!keypadVisible) {
			dtmfNumLayout.setVisibility(View.VISIBLE);


			TranslateAnimation animate = new TranslateAnimation(0, 0,
					dtmfNumLayout.getHeight(), 0);
			animate.setDuration(500);

			dtmfNumLayout.startAnimation(animate);
			keypadVisible = true;
			keypad.setImageResource(R.drawable.keypadiconon);

		} else {
			TranslateAnimation animate = new TranslateAnimation(0, 0, 0,
					dtmfNumLayout.getHeight());
			animate.setDuration(500);

			dtmfNumLayout.startAnimation(animate);
			dtmfNumLayout.setVisibility(View.INVISIBLE);
			keypadVisible = false;
			keypad.setImageResource(R.drawable.keypadicon);

		}

	}

	/**
	 * Neither onCallClick nor onCreate resets it, so it keeps its value from one call to the next.
	 */
	boolean keypadVisible = false;

}
