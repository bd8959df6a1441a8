/*
 * Runs SMS-based signup: after the SIM, dialer-readiness and terms checks, onSignUp texts the
 * device IMEI to the first signup number, and 15 s later SignupRequestRunnable starts polling with
 * local "signup" broadcasts. Replies arrive as local broadcasts on the signup action: "sms_ack"
 * stops the signup requests, "pin_received" starts ActivateRunnable's PIN-verification polling,
 * and "success" or "failed" ends that polling. Both pollers share pinCheckTimer, and the flags
 * smsAcknowledged, signupInProgress and signupSucceeded carry state between the receiver and the
 * timer callbacks. On success the activity broadcasts a SIP provider restart request and finishes;
 * on timeout or failure it swaps the signup button for a resend button.
 */
package com.elvalio.itelmobiledialer.signup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v4.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppUtils;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.CountryCodes;
import com.elvalio.itelmobiledialer.util.DialerState;
import com.elvalio.itelmobiledialer.util.TelephonyInfo;
import com.elvalio.itelmobiledialer.util.ThemeManager;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

import java.util.ArrayList;

public class SignupActivityWithSMS extends BaseActivity{
	
	private Button signupButton, resendButton;
	private ProgressDialog pd;
	private String phoneNumber, simCountryCode;
	/**
	 * Numbers read from TelephonyInfo in onCreate, each with a leading '+' and the SIM country's
	 * dial code removed.
	 */
	ArrayList<String> phoneNumbers;
	/**
	 * Set by ActivateRunnable and cleared by a success or failed reply; the PIN timer sends
	 * verification requests only while it holds.
	 */
	boolean signupInProgress;
	/**
	 * Holds whichever poller started last, signup or PIN verification, so cancelling it in
	 * ActivateRunnable or onDestroy stops that one.
	 */
	private CountDownTimer pinCheckTimer;
	private SharedPreferences prefs;
	/**
	 * Read by the PIN timer to tell a success apart from a failure or timeout.
	 */
	private boolean signupSucceeded = false;
	/**
	 * Created in onCreate; runnables are posted here so they run on the main thread and onDestroy
	 * can drop any still pending.
	 */
	Handler handler = null;
	
	/**
	 * Registered twice in onCreate, with the local manager for the signup action and with the
	 * system for SMS_RECEIVED, and unregistered from both in onDestroy.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the signup action is handled; an SMS_RECEIVED broadcast fails this check and is
			// ignored.
			if(intent.getAction().equals("com.elvalio.itelmobiledialer.signupintent")) {
				Bundle extras = intent.getExtras();
				if(extras!=null){
					String signupString = extras.getString("requesttype");
					if(signupString.equalsIgnoreCase("success")) 
					{
						dismissProgressDialog(SignupActivityWithSMS.this);
						Toast.makeText(SignupActivityWithSMS.this, R.string.signup_success, Toast.LENGTH_LONG).show();
						signupSucceeded = true;
						signupInProgress = false;
						synchronized(SignupActivityWithSMS.this) {
							Intent restartProviderIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
							restartProviderIntent.putExtra("restart_sip_provider", "");
							LocalBroadcastManager.getInstance(SignupActivityWithSMS.this).sendBroadcast(restartProviderIntent);
						}
						finish();
					}
					else if(signupString.equalsIgnoreCase("sms_ack")){
						// Makes later ticks of the running signup timer skip their request; the
						// timer itself keeps running to its 30 s end.
						smsAcknowledged = true;
					}
					else if(signupString.equalsIgnoreCase("pin_received"))
					{
						// The posted runnable waits until this onReceive returns, so the dismiss
						// below runs first and closes the signup progress dialog, not the
						// verification dialog ActivateRunnable then opens.
						handler.post(new ActivateRunnable());
						dismissProgressDialog(SignupActivityWithSMS.this);
					}
					else if (signupString.equalsIgnoreCase("failed")) {
						// The PIN timer sees signupInProgress false on its next tick, cancels
						// itself and shows the failure toast and resend button.
						signupInProgress = false;
						signupSucceeded = false;
					}
					
				}
			}
		}

	};
	/**
	 * Volatile flag set by an sms_ack reply and cleared by onResend; read on each signup timer
	 * tick.
	 */
	private volatile boolean smsAcknowledged = false;

	/**
	 * Sends one key/value pair on the dialer GUI action through the local broadcast manager; the
	 * signup, pinverification and voicecall requests all go through here.
	 */
	private void sendBroadcastRequest(String key, String value) {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra(key, value);
		LocalBroadcastManager.getInstance(SignupActivityWithSMS.this).sendBroadcast(intent);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,Intent intent) {
		if (intent == null)
			return;
		if ((intent.hasExtra("Return Action"))
				&& (intent.getStringExtra("Return Action").equals("PickFromMultipleContactsForMultipleLineNumbers"))) {
			// The picked number becomes phoneNumber, which dialogs 1 and 4 show in their messages.
			phoneNumber = intent.getStringExtra("NumberPicked");
		}
		else {

			// stays at the table's length when no entry matches
			int pos = CountryCodes.dialCodes.length;
			for(int i=0;i<CountryCodes.dialCodes.length;i++) {
				if(simCountryCode.equalsIgnoreCase(CountryCodes.isoCodes[i]))
				{
					pos = i;
					break;
				}
			}
			Drawable d = getResources().getDrawable(CountryCodes.flagResIds[pos]);
			d.setBounds(0, 0, 60, 40);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        AppUtils.setup(this);
		setContentView(R.layout.layout_activity_signup_with_sms);
		ImageView background = findViewById(R.id.background_image_view);
		ThemeManager.getInstance(this).applyBackground(this, background, true);

		handler = new Handler();
		signupButton = findViewById(R.id.signup);
		resendButton = findViewById(R.id.resend);
		prefs = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.elvalio.itelmobiledialer.signupintent"));
		registerReceiver(receiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
		phoneNumbers = new ArrayList<String>();

		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// getSimCountryIso gives a lowercase ISO code or an empty string; the comparison ignores
		// case so the table's casing doesn't matter.
		simCountryCode = manager.getSimCountryIso();
		// -1 means the SIM country is not in the table; then no numbers are loaded and
		// phoneNumbers stays the empty list made above.
		int pos = -1;
		for(int i=0;i<CountryCodes.isoCodes.length;i++)
		{
			if(simCountryCode.equalsIgnoreCase(CountryCodes.isoCodes[i]))
			{
				pos = i;
				break;
			}
		}
		if (pos!=-1){
			String countryCode = CountryCodes.dialCodes[pos];
			phoneNumbers = TelephonyInfo.getInstance(this).getPhoneNumbers();
			if (phoneNumbers != null) {
				for (int i = 0; i < phoneNumbers.size(); i++) {
					String tempString = phoneNumbers.get(i);
					// With dial code "44", "+4412345" loses the '+' and then "44", leaving
					// "12345"; a number without that prefix keeps everything but the '+'.
					if (tempString.startsWith("+")) {
						tempString = tempString.substring(1);
					}
					if (tempString.startsWith(countryCode)) {
						tempString = tempString.substring(countryCode.length());
					}
					phoneNumbers.set(i, tempString);
				}
			}
		}
		Display di = getWindowManager().getDefaultDisplay();
		Point point = new Point();
		di.getSize(point);
		// Screens shorter than 480 px hide the info bar.
		if(point.y<480)
			findViewById(R.id.infobar).setVisibility(View.GONE);
		
		showSignupButton();
	}
	
	public void onSignUp(View view)
	{
		// Each attempt starts from the signup button and an empty phoneNumber.
		showSignupButton();
		phoneNumber = "";
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Only SIM_STATE_READY counts as available; absent, locked or unknown states all show the
        // no-SIM dialog.
        Boolean isSimAvailable = manager.getSimState() == TelephonyManager.SIM_STATE_READY;

		if(!isSimAvailable) {
            final Dialog alertDialog = new Dialog(this);
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alertDialog.setContentView(R.layout.dialog_signup);
            TextView okButton = alertDialog.findViewById(R.id.dialog_positive_textview);
            okButton.setEnabled(true);
            TextView terms = alertDialog.findViewById(R.id.terms);
            terms.setVisibility(View.GONE);
            CheckBox termsCheckBox = alertDialog.findViewById(R.id.terms_checkbox);
            termsCheckBox.setVisibility(View.GONE);
            TextView message = alertDialog.findViewById(R.id.dialog_confirm_textview);
            message.setText(R.string.signup_message_sim_card_not_present);
            okButton.setOnClickListener(new DialogDismissListener(this,alertDialog));
            alertDialog.setOnCancelListener(new DialogCancelListener(this));
            alertDialog.show();
        }

		else{
			// A non-empty signup number list in the STUN info marks signup as requested; if the
			// flag is still false after the ready check, the tap does nothing.
			if (SIPProvider.getStunInfo().signupNumbers.size() > 0)
				SIPProvider.signupRequested = true;

			if (!DialerState.isReady()) {
				Toast.makeText(this, R.string.dialer_not_ready, Toast.LENGTH_LONG).show();
				return;
			}
			if (!SIPProvider.signupRequested) {
				return;
			}

			boolean isCheckBoxChecked = ((CheckBox) findViewById(R.id.terms_checkbox)).isChecked();
			if(isCheckBoxChecked) {
				// The SMS body is the IMEI after an "IMEI:" prefix; null sent and delivery intents
				// mean no send status comes back to this activity.
				String text = "IMEI:" + AppUtils.getImei(this);
				try {
					SmsManager smsManager = SmsManager.getDefault();
					smsManager.sendTextMessage(SIPProvider.getStunInfo().signupNumbers.get(0), null, text, null, null);
					Log.w("SignupBySMS", "Sending SMS to: " + SIPProvider.getStunInfo().signupNumbers.get(0) + " Text: " + text);
					showProgressDialog("SMS Sent. Waiting for response from server.");
					phoneNumber = "";
					// SignupRequestRunnable runs 15 s after the SMS is handed to SmsManager;
					// onDestroy removes it if the screen closes first.
					handler.postDelayed(new SignupRequestRunnable(), 15000);
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), R.string.sms_failed_try_again, Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
			else
				Toast.makeText(SignupActivityWithSMS.this,R.string.please_accept_before_signup,Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * The signup and resend buttons are shown one at a time; INVISIBLE keeps the hidden one's
	 * layout space.
	 */
	private void showSignupButton() {
		signupButton.setVisibility(View.VISIBLE);
		resendButton.setVisibility(View.INVISIBLE);
	}
	
	private void showResendButton() {
		signupButton.setVisibility(View.INVISIBLE);
		resendButton.setVisibility(View.VISIBLE);
	};
	
	/**
	 * An open progress dialog is dismissed before the next is shown, so pd always refers to the
	 * visible one.
	 */
	private void showProgressDialog(String msg) {
		if(pd!=null)
		{
			pd.dismiss();
			pd = null;
		}
		pd = ProgressDialog.show(this, "", msg, true);

	}
	
	/**
	 * Static with the activity passed in so the receiver and timer callbacks can use it; the null
	 * check makes repeated calls harmless.
	 */
	private static void dismissProgressDialog(SignupActivityWithSMS ctx) {
		if(ctx.pd!=null)
		{
			ctx.pd.dismiss();
			ctx.pd = null;
		}
	}
	/**
	 * Sends the "exit" extra on splash_intent, then finishes this screen.
	 */
	private void exitApp() {
		Intent i = new Intent("splash_intent");
		i.putExtra("exit", "");
		LocalBroadcastManager.getInstance(SignupActivityWithSMS.this).sendBroadcast(i);
		finish();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog ad = null;
		switch (id) {
			case 3:
				ad = new AlertDialog.Builder(this)
						.setIcon(ThemeManager.getInstance(this).getIcon())
						.setMessage(R.string.exit_confirmation)
						.setTitle(R.string.exit_title)
						.setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								exitApp();
							}
						})
						.setNegativeButton(R.string.no_button, null)
						.create();
				break;

			case 1://calling to receive PIN
				ad = new AlertDialog.Builder(this)
						.setIcon(ThemeManager.getInstance(this).getIcon())
						.setTitle(R.string.continue_button)
						.setMessage(String.format(getString(R.string.signup_message_send_pass_by_ivr), phoneNumber,getString(R.string.app_name)))
						.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								sendBroadcastRequest("requesttype", "voicecall");
								
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						})
						.create();
				break;

			case 4://sending PIN as sms
				ad = new AlertDialog.Builder(this)
						.setIcon(ThemeManager.getInstance(this).getIcon())
						.setTitle(R.string.continue_button)
						.setMessage(String.format(getString(R.string.signup_message_send_pass_by_sms), getString(R.string.app_name), phoneNumber))
						.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK starts a new signup polling round through the handler.
								handler.post(new SignupRequestRunnable());
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dismissDialog(4);
							}
						})
						.create();
		}
		return ad;
	}
	
	@Override
	protected void onDestroy() {
		// The receiver was registered with both managers, so both registrations are removed.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		unregisterReceiver(receiver);
		// Pending requests and the running timer end with the screen.
		handler.removeCallbacksAndMessages(null);
		// Null when no poller has been started.
		if (pinCheckTimer != null) {
			pinCheckTimer.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		KeyCharacterMap kmap = KeyCharacterMap.load(event.getDeviceId());
		kmap.getNumber(keyCode);
		switch (keyCode) {
			// Back opens the exit confirmation instead of leaving directly; false is returned for
			// every key.
			case KeyEvent.KEYCODE_BACK:
				showDialog(3);
				break;
			default:
				break;
		}
		return false;
	}
	
	public void onResend(View v){
		// Clearing the acknowledgement lets the next signup round's timer send requests again.
		smsAcknowledged = false;
		showSignupButton();
	}

	public void onVoice(View v){
		// removeDialog drops the cached dialog so onCreateDialog rebuilds it with the current
		// phoneNumber.
		removeDialog(1);
		showDialog(1);
	}
	
	private class ActivateRunnable implements Runnable {
		ActivateRunnable() {
		}

		@Override
		public void run() {
			signupInProgress = true;
			Log.d("Signup", "OnActivateRunnable");
			showProgressDialog(getString(R.string.singup_in_progress));

			// Asks for PIN verification about every 2 s for 20 s while signupInProgress holds. A
			// success or failure message clears the flag, and the next tick cancels the timer. The
			// signup polling, if still running, stops first.
			if (pinCheckTimer != null) {
				pinCheckTimer.cancel();
			}
			// 20000 ms with a 2000 ms interval gives about ten ticks, the first one right at
			// start(), before onFinish.
			pinCheckTimer = new CountDownTimer(20000, 2000) {

				@Override
				public void onTick(long millisUntilFinished) {
					if (signupInProgress) {
						sendBroadcastRequest("requesttype", "pinverification");
						Log.d("Signup", "Sending intent mesage to Service for pinverification");
					} else {
						// Cancelling inside onTick stops later ticks and onFinish; after a success
						// signupSucceeded is true and nothing more is shown.
						pinCheckTimer.cancel();
						if(!signupSucceeded){
							Toast.makeText(SignupActivityWithSMS.this, R.string.signup_failed, Toast.LENGTH_LONG).show();
							showResendButton();
							dismissProgressDialog(SignupActivityWithSMS.this);
							signupSucceeded = false;
						}
					}
				}

				@Override
				public void onFinish() {
					// After 20 s without a success, the same failure handling as in onTick runs.
					if(!signupSucceeded){
						Toast.makeText(SignupActivityWithSMS.this, R.string.signup_failed, Toast.LENGTH_LONG).show();
						showResendButton();
						dismissProgressDialog(SignupActivityWithSMS.this);
						signupSucceeded = false;
					}
				}
			}.start();

			// One verification request goes out right after start(); the first tick also sends one
			// while signupInProgress is true.
			sendBroadcastRequest("requesttype", "pinverification");
		}
	}

	private class SignupRequestRunnable implements Runnable {

		@Override
		public void run() {
			Log.d("Signup", "Sending signup request to server.. with number: " + phoneNumber);
			// Only digits are kept, so "+1 (23) 45" is stored as "12345" under both username and
			// phone; commit writes synchronously.
			prefs.edit()
					.putString("username", phoneNumber.replaceAll("\\D", ""))
					.putString("phone", phoneNumber.replaceAll("\\D", "")).commit();
			showProgressDialog("Sending Signup request");

			// Sends a signup request about every 3 s for 30 s, roughly ten requests, and stops
			// sending once an sms_ack arrives. pinCheckTimer is shared with ActivateRunnable, which
			// cancels this timer when PIN verification starts.
			pinCheckTimer = new CountDownTimer(30000, 3000) {

				@Override
				public void onTick(long millisUntilFinished) {
					if (!smsAcknowledged) {
						sendBroadcastRequest("requesttype", "signup");
						Log.d("Signup", "Sending intent mesage to Service for signup");
					}
				}

				@Override
				public void onFinish() {
					// When 30 s pass, the resend button appears and the progress dialog closes
					// whether or not an acknowledgement arrived, unless ActivateRunnable cancelled
					// this timer first.
					showResendButton();
					dismissProgressDialog(SignupActivityWithSMS.this);
				}
			}.start();
		}
	}

}
