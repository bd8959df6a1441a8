/*
 * Shows the dialer's account settings screen and saves what the user enters. onCreate fills the
 * fields from the private "MobileDialer" preferences and from a StunInfo read from a per-operator
 * file, then hides the sections that the StunInfo flags or spinner list sizes turn off. onOk
 * checks the fields and writes them back. It then compares the entered operator code with the
 * stored one to choose between re-registering with the current STUN data, or deleting the cached
 * STUN files and resetting SIPProvider. It reaches the rest of the app only through local
 * broadcasts. Save, cancel, back and clear data all end in finishWithResult.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import android.support.v4.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialogues.PasswordChangeDialogue;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.SimSlotUtil;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.util.AppUtils;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.UserEventTracker;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

import java.io.ObjectInputStream;
import java.util.ArrayList;

/**
 * onCreate must run before the other handlers, since they read the views, preferences and stunInfo
 * that it sets up.
 */
public class SettingsActivity extends BaseActivity {

	private EditText usernameField;
	private EditText passwordField;
	private EditText operatorCodeField;
	private EditText phoneField;
	private EditText networkIdField;
	/**
	 * Holds every value this screen reads and writes: credentials, op codes, call-through values
	 * and the ids of the checked radio buttons.
	 */
	private SharedPreferences preferences;
	/**
	 * Loaded in onCreate from the STUN_INFO file for the current op code and SIM slot, or a new
	 * StunInfo when that file is missing or unreadable. Its flags decide which sections are
	 * visible, and its lists back the access-number and language spinners.
	 */
	private StunInfo stunInfo;

	private EditText pinField;
	private EditText callThroughPassField;
	private Spinner accessNumberSpinner;
	private Spinner languageSpinner;
	private LinearLayout voipOptions;
	private Toolbar toolbar;
	private LinearLayout passwordOptions;
	private LinearLayout callThroughOptions;
	private LinearLayout callThroughOptionalOptions;
	private Spinner languageSelectSpinner;
	/**
	 * The "started_from" extra of the launching intent; when it is non-empty, the toolbar shows an
	 * up arrow and the clear-data menu item is hidden.
	 */
	private String startedFrom;
	public static boolean firstLaunch;


	/**
	 * Checks the stored preferences, not the fields: if the username or password there is empty, a
	 * local "splash_intent" broadcast with a showCredentialDialog extra goes out first. When a
	 * RootActivity parent hosts this screen, the parent is refreshed and the activity is not
	 * finished; otherwise it finishes with RESULT_OK.
	 */
	public void finishWithResult() {
		if (preferences.getString("username", "").length() == 0 || preferences.getString("password", "").length() == 0) {
			synchronized (this) {
				Intent intent = new Intent("splash_intent");
				intent.putExtra("showCredentialDialog", "");
				LocalBroadcastManager.getInstance(SettingsActivity.this).sendBroadcast(intent);
			}
		}

		setResult(RESULT_OK);
		RootActivity rootActivity = (RootActivity) getParent();
		if (rootActivity != null) {
			rootActivity.refresh();
		} else {
			finish();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.setup(this);

		startedFrom = getIntent().getStringExtra("started_from");

		setContentView(R.layout.activity_settings);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar != null) {
			supportActionBar.setDisplayShowTitleEnabled(true);
			supportActionBar.setTitle(getString(R.string.title_settings));
			if (!TextUtils.isEmpty(startedFrom)) {
				supportActionBar.setDisplayHomeAsUpEnabled(true);
			}
		}

		preferences = getApplicationContext().getSharedPreferences("MobileDialer", MODE_PRIVATE);

		// Reset to null so that a failed read below falls through to the default StunInfo.
		stunInfo = null;
		try {
			// The name joins the stored op code and the SIM slot, and slot 0 adds no suffix: op
			// code "12" gives STUN_INFO_12 on slot 0 and STUN_INFO_12_1 on slot 1. onOk and
			// clearStunInfoAndResetSip build the same pattern.
			int simId = SimSlotUtil.getSimSlot(DialerService.context);

			String fileName = "STUN_INFO_" + preferences.getString("op_code", "") + (simId == 0 ? "" : "_" + simId);
			ObjectInputStream input = new ObjectInputStream(SettingsActivity.this.openFileInput(fileName));
			try {
				stunInfo = (StunInfo) input.readObject();
			} finally {
				input.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (stunInfo == null) {
			stunInfo = new StunInfo();
		}

		// VOIP is forced on whatever was loaded, so the !VOIP branch below does not run on this
		// screen.
		stunInfo.VOIP = true;

		voipOptions = (LinearLayout) SettingsActivity.this.findViewById(R.id.voip_options);
		callThroughOptions = (LinearLayout) SettingsActivity.this.findViewById(R.id.callthrough_options);
		callThroughOptionalOptions = (LinearLayout) SettingsActivity.this.findViewById(R.id.callthrough_optional_options);

		usernameField = (EditText) findViewById(R.id.username);
		passwordField = (EditText) findViewById(R.id.password);
		phoneField = (EditText) findViewById(R.id.phone);
		networkIdField = (EditText) findViewById(R.id.network_id);
		operatorCodeField = (EditText) findViewById(R.id.operator_code);

		accessNumberSpinner = (Spinner) findViewById(R.id.access_number);
		languageSpinner = (Spinner) findViewById(R.id.language);
		languageSelectSpinner = (Spinner) findViewById(R.id.language_select);

		pinField = (EditText) findViewById(R.id.pin);
		callThroughPassField = (EditText) findViewById(R.id.callThrough_pass);
			
		String operatorCode = preferences.getString("op_code", "");
		String username = preferences.getString("username", "");
		String password = preferences.getString("password", "");
		String phone = preferences.getString("phone", "");
		String networkId = preferences.getString("network_id", "");


		usernameField.setText(username);
		passwordField.setText(password);
		phoneField.setText(phone);

		operatorCodeField.setText(operatorCode);

		networkIdField.setText(networkId);



		// The operator code field is shown only when the built-in opcode resource is empty. The
		// dialer types checked below hide it in every case.
		if (getString(R.string.opcode).length() == 0) {
			(SettingsActivity.this.findViewById(R.id.operator_code_bar)).setVisibility(View.VISIBLE);
		} else {
			SettingsActivity.this.findViewById(R.id.operator_code_bar).setVisibility(View.GONE);
		}

		passwordOptions = (LinearLayout) SettingsActivity.this.findViewById(R.id.password_options);
		TextView changePassText = (TextView) findViewById(R.id.change_pass_text);
		// Tapping the change-password text opens PasswordChangeDialogue as its own activity.
		changePassText.setOnClickListener(v -> startActivity(new Intent(this, PasswordChangeDialogue.class)));

		if (DialerService.dialerType == DialerService.DialerType.EXPRESS_PLATINUM || DialerService.dialerType == DialerService.DialerType.PLUS_PLATINUM) {
			findViewById(R.id.operator_code_bar).setVisibility(View.GONE);
		}

		// This picker chooses the app language from a resource list. Its index, not a language
		// code, is stored under language_iso_position.
		String[] languageList = getResources().getStringArray(R.array.language_list);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, languageList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		languageSelectSpinner.setAdapter(adapter);
		// Spinners report their initial selection to the listener after layout. Because this
		// selection equals the stored index, confirmLanguageChange ignores that first call.
		languageSelectSpinner.setSelection(preferences.getInt("language_iso_position", 0));


		languageSelectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Log.i("maren-test", "onItemSelected i = " + position);
				confirmLanguageChange(SettingsActivity.this, position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// The password-change options stay visible only when the operator is auto-provisioned.
		if (!stunInfo.AUTO_PROVISION) {
			SettingsActivity.this.passwordOptions.setVisibility(View.GONE);
		}

		if (!stunInfo.VOIP) {
			SettingsActivity.this.callThroughOptionalOptions.setVisibility(View.GONE);
			SettingsActivity.this.voipOptions.setVisibility(View.GONE);
		}

		if (!stunInfo.CALLTHROUGH) {
			SettingsActivity.this.callThroughOptions.setVisibility(View.GONE);
			SettingsActivity.this.callThroughOptionalOptions.setVisibility(View.GONE);
		} else {

			// Set when any call-through field below is shown; if none is, the separator is hidden
			// as well.
			boolean hasVisibleFields = false;

			// A spinner is shown only when there is a real choice. With one or no country, the bar
			// is hidden and the spinner gets no adapter, which onOk checks before saving "access".
			if (stunInfo.country.size() > 1) {
				ArrayAdapter<String> accessAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, stunInfo.country);
				accessAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				accessNumberSpinner.setAdapter(accessAdapter);
				// The spinner shows country names, but the saved value is the access number at the
				// same index, so country and accessNumbers must line up. An unknown saved number
				// selects index 0.
				accessNumberSpinner.setSelection(findIndex(stunInfo.accessNumbers, preferences.getString("access", stunInfo.defaultAccessNumber.toString())));
				hasVisibleFields = true;
			} else {
				findViewById(R.id.accessnobar).setVisibility(View.GONE);
			}

			if (stunInfo.language.size() > 1) {
				ArrayAdapter<String> languageAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, stunInfo.language);
				languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				languageSpinner.setAdapter(languageAdapter);
				// As with access numbers, the displayed names come from language and the saved id
				// from languageId at the same index.
				languageSpinner.setSelection(findIndex(stunInfo.languageId, preferences.getString("language", stunInfo.defaultLanguage.toString())));
				hasVisibleFields = true;
			} else {
				findViewById(R.id.languagebar).setVisibility(View.GONE);
			}

			// Any non-zero authentication type shows the PIN field. Type 2 also shows the
			// call-through password below.
			if (stunInfo.DID_AUTHENTICATION_TYPE != 0) {
				pinField.setText(preferences.getString("PIN", ""));
				hasVisibleFields = true;
			} else {
				findViewById(R.id.pinbar).setVisibility(View.GONE);
			}

			if (stunInfo.DID_AUTHENTICATION_TYPE == 2) {
				callThroughPassField.setText(preferences.getString("pass", ""));
				hasVisibleFields = true;
			} else {
				findViewById(R.id.passbar).setVisibility(View.GONE);
			}

			if (!hasVisibleFields) {
				findViewById(R.id.callthroughseparator).setVisibility(View.GONE);
			}

			((RadioGroup) findViewById(R.id.always_ask)).check(preferences.getInt("alwaysask", R.id.always_ask_no));
			((RadioGroup) findViewById(R.id.wifi_on)).check(preferences.getInt("wifion", R.id.wifi_on_voip));
			((RadioGroup) findViewById(R.id.g_on)).check(preferences.getInt("gon", R.id.g_on_voip));

			// The radio groups above are checked with the stored view id of a button, or a default
			// button when nothing is stored. Choosing always-ask hides the wifion and gon rows,
			// and onRadioButtonClicked keeps this in step later.
			if (preferences.getInt("alwaysask", R.id.always_ask_no) == R.id.always_ask_yes) {
				((ViewGroup) findViewById(R.id.wifionbar)).setVisibility(View.GONE);
				((ViewGroup) findViewById(R.id.gonbar)).setVisibility(View.GONE);
			} else {
				((ViewGroup) findViewById(R.id.wifionbar)).setVisibility(View.VISIBLE);
				((ViewGroup) findViewById(R.id.gonbar)).setVisibility(View.VISIBLE);
			}
		}

		((RadioGroup) findViewById(R.id.integrate_native)).check(preferences.getInt("integratewithdialer", R.id.integrate_native_no));
		((RadioGroup) findViewById(R.id.autostart)).check(preferences.getInt("autostart", R.id.auto_start_no));
		((RadioGroup) findViewById(R.id.audio_codec)).check(preferences.getInt("audio_codec", R.id.codec_g729));

		// The codec group is checked from preferences above but is not shown.
		findViewById(R.id.codec_options).setVisibility(View.GONE);

		((TextView) findViewById(R.id.privacyTV1)).setText(getString(R.string.privacy_text_2, getString(R.string.app_name)));
		// The privacy link appears only when the billing URL is non-empty and is not the literal
		// text "null". This reads SIPProvider's StunInfo, not the stunInfo field loaded above.
		if ( !SIPProvider.getStunInfo().billingUrl.isEmpty() && !SIPProvider.getStunInfo().billingUrl.toString().equalsIgnoreCase("null") ) {
			String opCode = preferences.getString("op_code", "");

			String billingUrl = SIPProvider.getStunInfo().billingUrl.toString().trim();

			if (!billingUrl.endsWith("/")) {
				billingUrl = billingUrl + "/";
			}

			// For a billing URL "base" and op code "12", this gives "base/12/privacy-policy.html".
			// The slash is added above only when it is missing.
			String privacyLink = billingUrl + opCode + "/privacy-policy.html";
			Log.i("maren-test", "privacy policy link " + privacyLink);

			SpannableString ss = new SpannableString(getString(R.string.privacy_text));
			PrivacyLinkSpan privacyLinkSpan = new PrivacyLinkSpan(this, privacyLink);
			// The clickable span covers a fixed character range of the privacy_text string, so
			// that range has to lie inside the text.
			ss.setSpan(privacyLinkSpan, 72, 86, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			TextView privacyLinkText = (TextView) findViewById(R.id.privacyTV);
			privacyLinkText.setText(ss);
			// LinkMovementMethod lets the span receive taps, and the transparent highlight removes
			// the colour shown while it is pressed.
			privacyLinkText.setMovementMethod(LinkMovementMethod.getInstance());
			privacyLinkText.setHighlightColor(Color.TRANSPARENT);

		} else {
			findViewById(R.id.privacyTV).setVisibility(View.GONE);
		}
	}

	/**
	 * Picking the index already stored does nothing. OK stores the new index, schedules
	 * RootActivity through AlarmManager about 100 ms ahead and ends the process with System.exit,
	 * so a fresh start applies the language. Cancel, or dismissing the dialog, moves the spinner
	 * back to the stored index; that selection then matches and opens no new dialog.
	 */
	static void confirmLanguageChange(final SettingsActivity settingsActivity, final int position) {
		if (position != settingsActivity.preferences.getInt("language_iso_position", 0)) {
			Log.i("maren-test", "different language selected " + position);
			AlertDialog.Builder builder = new AlertDialog.Builder(settingsActivity, R.style.Theme_AppCompat_DayNight_Dialog);

			builder.setMessage(settingsActivity.getString(R.string.restart_required_to_change_language));
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int which) {
					// commit writes synchronously, so the index is saved before System.exit ends
					// the process.
					settingsActivity.preferences.edit().putInt("language_iso_position", position).commit();

					Intent mStartActivity = new Intent(settingsActivity, RootActivity.class);

					int mPendingIntentId = 123456;
					// FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same
					// request code.
					PendingIntent mPendingIntent = PendingIntent.getActivity(settingsActivity, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
					AlarmManager mgr = (AlarmManager)settingsActivity.getSystemService(Context.ALARM_SERVICE);
					mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
					System.exit(0);
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int which) {
					settingsActivity.languageSelectSpinner.setSelection(settingsActivity.preferences.getInt("language_iso_position", 0));
				}
			});

			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					settingsActivity.languageSelectSpinner.setSelection(settingsActivity.preferences.getInt("language_iso_position", 0));
				}
			});
			builder.create().show();
		}
	}

	/**
	 * Called from the save button and the save menu item. An empty username or password, then an
	 * empty op code, each show a toast and return before anything is saved. An empty phone
	 * defaults to the username, so phone is never stored empty from here.
	 */
	public void onOk(View button) {
		String username = usernameField.getText().toString();
		String password = passwordField.getText().toString();
		String operatorCode = operatorCodeField.getText().toString();
		String phone = phoneField.getText().toString();
		String permToken = networkIdField.getText().toString();

		if (username.length() == 0 || password.length() == 0) {
			Toast.makeText(this, R.string.blank_user_pass_alert, Toast.LENGTH_SHORT).show();
			return;
		} else if (operatorCode.length() == 0) {
			Toast.makeText(this, R.string.blank_operator_code_alert, Toast.LENGTH_SHORT).show();
			return;
		} else if (phone.length() == 0) {
			phone = username;
		}

		// The network id field is stored under network_id.
		preferences.edit().putString("username", username).putString("password", password).putString("phone", phone).putString("network_id", permToken).commit();
		preferences.edit().putString("PIN", pinField.getText().toString()).putString("pass", callThroughPassField.getText().toString()).commit();
		// A null adapter means onCreate left this spinner hidden. The selected position indexes
		// accessNumbers directly, following the country order.
		if (accessNumberSpinner.getAdapter() != null) preferences.edit().putString("access", stunInfo.accessNumbers.get(accessNumberSpinner.getSelectedItemPosition())).commit();
		if (languageSpinner.getAdapter() != null) preferences.edit().putString("language", stunInfo.languageId.get(languageSpinner.getSelectedItemPosition())).commit();
        UserEventTracker.getInstance(this).setUser(username);
		
		// Read before any op_code write, so it still holds the saved operator code.
		String prevOpCode = preferences.getString("op_code", "");
		if (prevOpCode.equals(operatorCode)) {
			int simId = SimSlotUtil.getSimSlot(DialerService.context);

			String fileName = "STUN_INFO_" + preferences.getString("op_code", "") + (simId == 0 ? "" : "_" + simId);
			// An unchanged op code with no STUN file on disk takes the same path as a changed op
			// code, so new STUN data is fetched. Here last_op_code ends up equal to op_code.
			if (!getBaseContext().getFileStreamPath(fileName).exists()) {
				sendUnregisterIntent();
				// last_op_code must be written before op_code, because clearStunInfoAndResetSip
				// deletes the files named by both keys. apply updates the in-memory preferences at
				// once, so the reads that follow see both values.
				preferences.edit().putString("last_op_code", preferences.getString("op_code", "")).apply();
				preferences.edit().putString("op_code", operatorCode).apply();
				UserEventTracker.getInstance(this).setOperator("S" + operatorCode);
				clearStunInfoAndResetSip();
				// A pause plus a STUN request is sent only when an earlier op code exists and SIP
				// is registered; otherwise the SIP provider is restarted.
				if (!preferences.getString("last_op_code", "").isEmpty() && SIPProvider.registered) {
					sendPauseRegistrationIntent();
				} else {
					Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
					intent.putExtra("restart_sip_provider", "");
					LocalBroadcastManager.getInstance(SettingsActivity.this).sendBroadcast(intent);
				}
			} else {
				sendUnregisterIntent();
				// The STUN file for this op code already exists, so autoRegister is cleared and
				// registration is asked for directly, with no cache reset.
				SIPProvider.autoRegister = false;
				synchronized(this){
					Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
					intent.putExtra("start_registration", "");
					LocalBroadcastManager.getInstance(SettingsActivity.this).sendBroadcast(intent);
				}
			}
		} else {
			// The op code changed: the same switch-over sequence as the missing-file case above.
			sendUnregisterIntent();
			preferences.edit().putString("last_op_code", preferences.getString("op_code", "")).apply();
			preferences.edit().putString("op_code", operatorCode).apply();
            UserEventTracker.getInstance(this).setOperator("S" + operatorCode);
			clearStunInfoAndResetSip();
			if (!preferences.getString("last_op_code", "").isEmpty() && SIPProvider.registered) {
				sendPauseRegistrationIntent();
			} else {
				Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
				intent.putExtra("restart_sip_provider", "");
				LocalBroadcastManager.getInstance(SettingsActivity.this).sendBroadcast(intent);
			}
		}

		// Runs after the credentials were committed above, so the credential-dialog broadcast is
		// not sent from here.
		finishWithResult();
		ITelMobileDialerGUI.firstLaunch = false;
		preferences.edit().putBoolean("first_launch", ITelMobileDialerGUI.firstLaunch).commit();
	}

	@Override
	protected void onPause() {
		super.onPause();
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Hides the soft keyboard whenever the screen loses the foreground.
		imm.hideSoftInputFromWindow(usernameField.getWindowToken(), 0);
	}
	
	@Override
	protected void onResume() {
		// Each time the screen returns, the text fields are reloaded from preferences, so unsaved
		// edits are replaced by stored values; network id is not reloaded.
		operatorCodeField.requestFocus();
		super.onResume();
		
		String opCode = preferences.getString("op_code", "");
		String username = preferences.getString("username", "");
		String password = preferences.getString("password", "");
		String phone = preferences.getString("phone", "");

		usernameField.setText(username);
		passwordField.setText(password);
		phoneField.setText(phone);
		operatorCodeField.setText(opCode);

		invalidateOptionsMenu();

		pinField.setText(preferences.getString("PIN", ""));
		callThroughPassField.setText(preferences.getString("pass", ""));
		// Selects the saved call-through language id, or position 0 when it is not found.
		languageSpinner.setSelection(findIndex(stunInfo.languageId, preferences.getString("language", stunInfo.defaultLanguage.toString())));
	}

	/**
	 * A linear search with equals that returns the first match, or 0 when the key is absent or the
	 * list is empty. Example: [en, fr] with key "fr" gives 1, and key "de" gives 0.
	 */
	private int findIndex(ArrayList<String> list, String key) {
		for (int i = 0; i < list.size(); i++) {
			String item = list.get(i);
			if (item.equals(key)) {
				return i;
			}
		}

		return 0;
	}

	/**
	 * This helper and sendUnregisterIntent, like the restart and registration broadcasts in onOk,
	 * post the same dialerguiintent action and differ only in their extra key.
	 */
	private synchronized void sendPauseRegistrationIntent() {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra("pauseRegistrationAndSendStunRequest", "");
		LocalBroadcastManager.getInstance(SettingsActivity.this).sendBroadcast(intent);
	}

	/**
	 * Deletes the STUN files for both op_code and last_op_code on the current SIM slot, then
	 * resets SIPProvider. Example: op_code 34, last_op_code 12 and slot 1 remove STUN_INFO_34_1
	 * and STUN_INFO_12_1. A false result from deleteFile is only logged.
	 */
	private void clearStunInfoAndResetSip() {
		int simId = SimSlotUtil.getSimSlot(DialerService.context);
		String fileName = "STUN_INFO_" + preferences.getString("op_code", "") + (simId == 0 ? "" : "_" + simId);
		boolean ok = deleteFile(fileName);
		Log.e("RootActivity", "Changing opcode. deleting old file: " + fileName + " Status: " + ok);

		String lastFileName = "STUN_INFO_" + preferences.getString("last_op_code", "") + (simId == 0 ? "" : "_" + simId);
		boolean lastOk = deleteFile(lastFileName);
		Log.e("RootActivity", "Changing opcode. deleting old file Last opcode: " + lastFileName + " Status: " + lastOk);

		SIPProvider.getInstance().reset();
	}

	private synchronized void sendUnregisterIntent() {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra("send_unregister", "");
		LocalBroadcastManager.getInstance(SettingsActivity.this).sendBroadcast(intent);
	}


	/**
	 * Back, cancel and the up arrow end the screen without saving text edits; radio choices were
	 * already stored when clicked.
	 */
	@Override
	public void onBackPressed() {
		finishWithResult();
	}

	public void onCancel(View button) {
		finishWithResult();
	}

	/**
	 * Deletes the cached STUN files, resets SIPProvider and asks for a pause plus a new STUN
	 * request; the stored credentials and op code stay as they are.
	 */
	public void onClearData(View button) {
		clearStunInfoAndResetSip();
		sendPauseRegistrationIntent();
        UserEventTracker.getInstance(this).logEvent("clear_data");
		finishWithResult();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.settings, menu);
		if (!TextUtils.isEmpty(startedFrom)) {
			MenuItem item = menu.findItem(R.id.clearData);
			item.setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.clearData) {
			// Passing null works because onClearData and onOk do not read their view argument.
			onClearData(null);
		} else if (item.getItemId() == R.id.save) {
			onOk(null);
		} else if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		// Returns false for every item, handled or not.
		return false;
	}

	/**
	 * Stores each radio choice as soon as it is made, as the clicked button's own view id under
	 * the group's key, which onCreate later passes to check. Only a checked button writes, so
	 * clicking an already-checked button writes the same value again.
	 */
	public void onRadioButtonClicked(View view) {
		boolean checked = ((RadioButton) view).isChecked();

		switch(view.getId()) {
			// Toggling always-ask also shows or hides the wifion and gon rows, matching what
			// onCreate does from the stored value.
			case R.id.always_ask_no:
				if (checked) {
					preferences.edit().putInt("alwaysask", R.id.always_ask_no).commit();
					((ViewGroup) this.findViewById(R.id.wifionbar)).setVisibility(View.VISIBLE);
					((ViewGroup) this.findViewById(R.id.gonbar)).setVisibility(View.VISIBLE);
				}
				break;

			case R.id.always_ask_yes:
				if (checked) {
					preferences.edit().putInt("alwaysask", R.id.always_ask_yes).commit();
					((ViewGroup) this.findViewById(R.id.wifionbar)).setVisibility(View.GONE);
					((ViewGroup) this.findViewById(R.id.gonbar)).setVisibility(View.GONE);
				}
				break;

			case R.id.wifi_on_voip:
				if (checked) {
					preferences.edit().putInt("wifion", R.id.wifi_on_voip).commit();
				}
				break;

			case R.id.wifi_on_call_through:
				if (checked) {
					preferences.edit().putInt("wifion", R.id.wifi_on_call_through).commit();
				}
				break;

			case R.id.g_on_voip:
				if (checked) {
					preferences.edit().putInt("gon", R.id.g_on_voip).commit();
				}
				break;

			case R.id.g_on_call_through:
				if (checked) {
					preferences.edit().putInt("gon", R.id.g_on_call_through).commit();
				}
				break;

			case R.id.integrate_native_yes:
				if (checked) {
					preferences.edit().putInt("integratewithdialer", R.id.integrate_native_yes).commit();
				}
				break;

			case R.id.integrate_native_no:
				if (checked) {
					preferences.edit().putInt("integratewithdialer", R.id.integrate_native_no).commit();
				}
				break;

			case R.id.auto_start_yes:
				if (checked) {
					preferences.edit().putInt("autostart", R.id.auto_start_yes).commit();
				}
				break;

			case R.id.auto_start_no:
				if (checked) {
					preferences.edit().putInt("autostart", R.id.auto_start_no).commit();
				}
				break;

			case R.id.codec_g729:
				if (checked) {
					preferences.edit().putInt("audio_codec", R.id.codec_g729).commit();
				}
				break;

			case R.id.codec_opus:
				if (checked) {
					preferences.edit().putInt("audio_codec", R.id.codec_opus).commit();
				}
				break;

			case R.id.codec_g711ulaw:
				if (checked) {
					preferences.edit().putInt("audio_codec", R.id.codec_g711ulaw).commit();
				}
				break;

			case R.id.codec_g711alaw:
				if (checked) {
					preferences.edit().putInt("audio_codec", R.id.codec_g711alaw).commit();
				}
				break;
		}
	}
}
