/*
 * Runs a phone-number signup in two steps. First it checks the entered number with libphonenumber
 * and asks for confirmation in a dialog. It then broadcasts "signup" requests on a timer until an
 * "sms_ack" reply arrives, and switches to PIN entry. The PIN is saved as TEMP_PIN in the
 * "MobileDialer" preferences, and "pinverification" requests are broadcast on a second timer until
 * a "success" reply finishes the activity or the timer runs out. A single receiver takes both
 * system SMS broadcasts and local replies on "com.elvalio.itelmobiledialer.signupintent". The two
 * timers share countDownTimer and coordinate through the smsAcknowledged, activationStarted and
 * signupSucceeded flags.
 */
package com.elvalio.itelmobiledialer.signup;

import android.app.Activity;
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
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.Task;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.hbb20.CountryCodePicker;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppUtils;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.Countries;
import com.elvalio.itelmobiledialer.util.Country;
import com.elvalio.itelmobiledialer.util.DialerState;
import com.elvalio.itelmobiledialer.util.TelephonyInfo;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

import java.util.ArrayList;

public class SignupActivity extends BaseActivity {
    private ProgressDialog progressDialog;
    private TextView       titleText;
    private TextView       infoText;
    private EditText       passField;
    private Drawable       arrowDrawable;
    private Button         signupButton;
    private Button         pinButton;
    private Button         resendButton;
    private Button         noSmsButton;
    EditText       numberField;
    /**
     * Country code from the picker joined directly to the typed digits, for example "880" +
     * "1712345678". It is set in onSignUp and read by the dialog messages, showPinInput and
     * SmsWaitRunnable.
     */
    private String         phoneNumber;
    public static final int DEFAULT_FLAG = 0;
    SharedPreferences preferences;
    /**
     * Only a "success" reply sets this to true. The PIN timer callbacks read it to decide whether
     * to report an invalid password.
     */
    private boolean signupSucceeded = false;
    /**
     * ActivateRunnable sets this to true. A "failed" or "unsuccessful" reply clears it, and the
     * next tick of the PIN timer then stops polling.
     */
    boolean activationStarted;
    private String     simCountryIso;
    /**
     * Holds whichever polling timer was started last, the SMS wait or the PIN verification.
     * ActivateRunnable and onDestroy cancel it through this field.
     */
    private CountDownTimer    countDownTimer;
    private CountryCodePicker countryCodePicker;
    private String            detectedCountryIso = null;
    Country selectedCountry;
    ArrayList<String> phoneNumbers;
    /**
     * Registered twice in onCreate: with LocalBroadcastManager for signup replies, and with the
     * system for incoming SMS. Both registrations are removed in onDestroy.
     */
    private BroadcastReceiver smsReceiver  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
                Bundle receivedSms = intent.getExtras();
                if (receivedSms == null) {
                    return;
                }

                // Only the first PDU is decoded, so a multipart message gives only its first
                // segment's body.
                SmsMessage message = SmsMessage.createFromPdu((byte[]) (((Object[]) receivedSms.get("pdus"))[0]));

                String token = message.getMessageBody();
                String source = message.getOriginatingAddress();

                // The body is treated as a PIN only if the sender address matches the
                // signup_sms_token string, ignoring case. Any other SMS is ignored.
                if (!source.equalsIgnoreCase(getString(R.string.signup_sms_token))) {
                    return;
                }

                Toast.makeText(SignupActivity.this, source + ":" + token, Toast.LENGTH_LONG).show();
                // commit() writes synchronously, and the posted ActivateRunnable runs only after
                // this callback returns, so TEMP_PIN is stored before the first verification
                // broadcast.
                preferences.edit().putString("TEMP_PIN", token).commit();
                new Handler().post(new ActivateRunnable());
                dismissProgress(SignupActivity.this);
                return;

            } else if (!intent.getAction().equals("com.elvalio.itelmobiledialer.signupintent")) {
                // Apart from SMS, only local signup replies get past this point. Each reply names
                // its kind in the "requesttype" extra.
                return;
            }

            Bundle datas = intent.getExtras();
            if (datas == null) {
                return;
            }

            String messageType = datas.getString("requesttype");
            // The kinds handled are success, sms_ack, pin_received, and failed or unsuccessful.
            // Any other value is ignored.
            if (messageType.equalsIgnoreCase("success")) {
                dismissProgress(SignupActivity.this);
                Toast.makeText(SignupActivity.this, R.string.signup_success, Toast.LENGTH_LONG).show();
                // Set before finish() so that a PIN timer callback that is still queued does not
                // show the invalid-password toast.
                signupSucceeded = true;
                synchronized (SignupActivity.this) {
                    // The broadcast carries only the "restart_sip_provider" key, with an empty
                    // value, on the dialer GUI action.
                    Intent sipProviderIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                    sipProviderIntent.putExtra("restart_sip_provider", "");
                    LocalBroadcastManager.getInstance(SignupActivity.this).sendBroadcast(sipProviderIntent);
                }
                SignupActivity.this.finish();
            }
            else if (messageType.equalsIgnoreCase("sms_ack")) {

                // Stops SmsWaitRunnable's ticks from sending further "signup" requests. The PIN
                // step is shown at once instead of waiting for the 30-second timer to end.
                smsAcknowledged = true;
                showPinInput(SignupActivity.this);

            } else if (messageType.equalsIgnoreCase("pin_received")) {

                // Starts PIN verification exactly as the SMS path does, but writes no new TEMP_PIN
                // here.
                new Handler().post(new ActivateRunnable());
                dismissProgress(SignupActivity.this);

            } else if (messageType.equalsIgnoreCase("failed") || messageType.equalsIgnoreCase("unsuccessful")) {

                // Clearing activationStarted makes the next PIN timer tick cancel the timer, show
                // the invalid-password toast and return to PIN input.
                activationStarted = false;
                signupSucceeded = false;

            }
        }
    };
    private volatile boolean smsAcknowledged = false;
    private int countryPickerRequestCode = 110;

    /**
     * Switches the screen to the second step: the number field and country picker are hidden, and
     * the PIN field, activate, resend and no-SMS buttons are shown. resetSignupView reverses this.
     */
    static void showPinInput(SignupActivity signupActivity) {
        signupActivity.signupButton.setVisibility(View.INVISIBLE);
        signupActivity.countryCodePicker.setVisibility(View.GONE);
        signupActivity.pinButton.setVisibility(View.VISIBLE);
        signupActivity.resendButton.setVisibility(View.VISIBLE);
        signupActivity.noSmsButton.setVisibility(View.VISIBLE);
        signupActivity.numberField.setVisibility(View.GONE);
        signupActivity.passField.setVisibility(View.VISIBLE);
        signupActivity.passField.setText("");
        signupActivity.passField.requestFocus();
        signupActivity.titleText.setText(R.string.signup_text_2);
        // The info text is formatted with the full phoneNumber as entered, including its country
        // code.
        signupActivity.infoText.setText(String.format(signupActivity.getString(R.string.signup_info_2), signupActivity.phoneNumber));
    }

    /**
     * If a dialog is already showing, only its message changes. This keeps the SMS wait and PIN
     * verification from stacking progress dialogs.
     */
    static void showProgress(SignupActivity signupActivity, String text) {
        if (signupActivity.progressDialog != null && signupActivity.progressDialog.isShowing()) {
            signupActivity.progressDialog.setMessage(text);
        } else {
            signupActivity.progressDialog = ProgressDialog.show(signupActivity, "", text, true);
        }
    }

    /**
     * Every request to the dialer side goes through here as a local broadcast on "dialerguiintent"
     * with a single string extra, for example requesttype=signup.
     */
    static void sendDialerIntent(SignupActivity signupActivity, String key, String value) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(signupActivity).sendBroadcast(intent);
    }

    static void dismissProgress(SignupActivity signupActivity) {
        if (signupActivity.progressDialog != null) {
            signupActivity.progressDialog.dismiss();
            // The field is cleared so that the next showProgress call creates a fresh dialog
            // rather than updating a dismissed one.
            signupActivity.progressDialog = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Only results from the country picker, request code 110, are handled. A null country
            // leaves the picker unchanged.
            if (requestCode == countryPickerRequestCode) {
                Country country = data.getParcelableExtra("KEY_COUNTRY");
                if (country != null) {
                    countryCodePicker.setCountryForNameCode(country.nameCode);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.setup(SignupActivity.this);
        setContentView(R.layout.activity_signup_main);
        signupButton = (Button) findViewById(R.id.signup);
        pinButton = (Button) findViewById(R.id.signup2);
        resendButton = (Button) findViewById(R.id.resend);
        noSmsButton = (Button) findViewById(R.id.nosms);
        titleText = (TextView) findViewById(R.id.text1);
        infoText = (TextView) findViewById(R.id.text2);
        countryCodePicker = (CountryCodePicker) findViewById(R.id.text_country_code);
        numberField = (EditText) findViewById(R.id.numberfield);
        passField = (EditText) findViewById(R.id.passfield);
        // The same preferences file receives TEMP_PIN, username and phone during signup.
        preferences = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        LocalBroadcastManager.getInstance(this).registerReceiver(smsReceiver, new IntentFilter("com.elvalio.itelmobiledialer.signupintent"));
        registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
        arrowDrawable = getResources().getDrawable(R.drawable.arrow_down);
        // The drawable is given fixed 30 by 30 pixel bounds.
        arrowDrawable.setBounds(0, 0, 30, 30);
        simCountryIso = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
        phoneNumbers = TelephonyInfo.getInstance(this).getPhoneNumbers();
        // An empty or unknown SIM country falls back to "BD" here. The lookup starting at 241
        // recomputes the selection afterwards.
        if(simCountryIso!= null && simCountryIso.length() != 0){
            selectedCountry= Countries.byIsoCode.get(simCountryIso);
            if (selectedCountry == null){
                countryCodePicker.setCountryForNameCode("BD");
                selectedCountry = Countries.byIsoCode.get("BD");
            }

        }
        // The list is reset and then filled inside try, so an exception from TelephonyInfo leaves
        // it empty instead of null.
        phoneNumbers = new ArrayList<>();
        try {
            phoneNumbers = TelephonyInfo.getInstance(this).getPhoneNumbers();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Starts the Play services SMS Retriever. The success and failure listeners, and the code
        // listener registered on SignUpSMSBroadcastReceiver, all receive this activity.
        Task<Void> task = SmsRetriever.getClient(SignupActivity.this).startSmsRetriever();
        task.addOnSuccessListener(new SmsRetrieverSuccessListener(this));
        task.addOnFailureListener(new SmsRetrieverFailureListener(this));

        SignUpSMSBroadcastReceiver.setListener(new SmsCodeListener(SignupActivity.this));

        // hide the info bar on small screens
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The height is measured in pixels. Below 480 the info bar is removed from the layout.
        if (size.y < 480) {
            findViewById(R.id.infobar).setVisibility(View.GONE);
        }
        resetSignupView();
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        detectedCountryIso = tm.getSimCountryIso();


        // The SIM country is looked up again by ISO code. When it is unknown, the fallback is
        // looked up by the name "Bangladesh" rather than by code.
        selectedCountry = Countries.byIsoCode.get(detectedCountryIso);
        if (selectedCountry == null) {
            selectedCountry = Countries.byName.get("Bangladesh");
        }
        if (selectedCountry != null) {
            countryCodePicker.setCountryForNameCode(selectedCountry.nameCode);
            if (phoneNumbers != null && !phoneNumbers.isEmpty()) {
                // substring removes as many leading characters as phoneCode has. With phoneCode
                // "880", a formatted "8801712345678" becomes "1712345678", which prefills the
                // number field.
                String phNumber = AppUtils.formatWithCountryCode(phoneNumbers.get(0),Integer.parseInt(selectedCountry.phoneCode)).substring(selectedCountry.phoneCode.length());
                numberField.setText(phNumber);
                numberField.setSelection(numberField.length());
            }
        }
        countryCodePicker.showFlag(true);
        countryCodePicker.setShowPhoneCode(true);

        // This last fallback applies only if both lookups above returned null.
        if (selectedCountry == null) {
            countryCodePicker.setCountryForNameCode("BD");
            selectedCountry = Countries.byIsoCode.get("BD");
        }

        if (selectedCountry != null) {
            countryCodePicker.setCountryForNameCode(selectedCountry.nameCode);
        }
    }

    public void onSignUp(View view) {
        // Returns the screen to the first step before validating, whichever step was showing.
        resetSignupView();
        phoneNumber = countryCodePicker.getSelectedCountryCode() + numberField.getText().toString();
        String countryCode = countryCodePicker.getSelectedCountryCode();
        boolean showHelp = AppUtils.showHelp;
        boolean isValidNumber = false;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // Non-digits are removed from the country code before it is mapped to a region code. For
        // example, "880" gives the region for that calling code.
        Log.d("Sam", "Number: " + phoneNumber + " CC: " + phoneUtil.getRegionCodeForCountryCode(Integer.parseInt(countryCode.replaceAll("\\D",""))));
        Phonenumber.PhoneNumber phNo = null;
        try {
            String phoneNo = phoneNumber;

            // Adding a leading plus makes parse read the string as an international number,
            // whatever region is passed.
            if(!phoneNo.startsWith("+"))
                phoneNo = "+" + phoneNo;
            phNo = phoneUtil.parse(phoneNo,phoneUtil.getRegionCodeForCountryCode(Integer.parseInt(countryCode.replaceAll("\\D",""))));

        } catch (Exception e){
            // A parse failure leaves phNo null, so the number is treated as invalid.
            System.err.println("NumberParseException was thrown: " + e.toString());
        }
        if (phNo != null) {
            isValidNumber = phoneUtil.isValidNumber(phNo);
        }

        // An invalid number is not final: "continue" still opens the SMS confirmation dialog 4,
        // while cancel goes to SignupCancelClickListener.
        if (!isValidNumber){
            String messageText = getString(R.string.entered_number_not_valid);
            DialogInterface.OnClickListener dialogButtonClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Managed dialogs are cached by id. Removing the dialog first makes
                    // onCreateDialog rebuild it, so the message shows the current phoneNumber.
                    removeDialog(4);
                    showDialog(4);
                }
            };


            new AlertDialog.Builder(this)

                    .setMessage(messageText)
                    .setPositiveButton(R.string.continue_button, dialogButtonClickListener)
                    .setNegativeButton(R.string.cancel, new SignupCancelClickListener(this)).show();



        } else if (numberField.getText().length() == 0) {
            Toast.makeText(this, R.string.empty_number_alert, Toast.LENGTH_LONG).show();
        } else if (!DialerState.isReady()) {
            Toast.makeText(this, R.string.dialer_not_ready, Toast.LENGTH_LONG).show();
        } else {
            // SIPProvider.useImeiSignup chooses between confirming an SMS password (dialog 4) and
            // sending the IMEI by SMS (dialog 5).
            if(!SIPProvider.useImeiSignup){
                removeDialog(4);
                showDialog(4);
            }
            else {
                removeDialog(5);
                showDialog(5);
            }
        }
    }

    /**
     * The first step: number entry with the country picker visible. The PIN controls are made
     * invisible or gone, and the first-step texts are restored.
     */
    private void resetSignupView() {
        signupButton.setVisibility(View.VISIBLE);
        countryCodePicker.setVisibility(View.VISIBLE);
        pinButton.setVisibility(View.INVISIBLE);
        resendButton.setVisibility(View.INVISIBLE);
        noSmsButton.setVisibility(View.INVISIBLE);
        numberField.setVisibility(View.VISIBLE);
        passField.setVisibility(View.GONE);
        titleText.setText(R.string.signup_text_1);
        infoText.setText(R.string.signup_info_1);
    }

    /**
     * An empty PIN field only shows a toast. Otherwise the typed PIN is committed as TEMP_PIN
     * before ActivateRunnable is posted, the same order as the SMS path.
     */
    public void onActivate(View view) {
        if (passField.getText().length() == 0) {
            Toast.makeText(this, R.string.empty_password_alert, Toast.LENGTH_LONG).show();
        } else {
            preferences.edit().putString("TEMP_PIN", passField.getText().toString()).commit();
            new Handler().post(new ActivateRunnable());
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder dialog = null;
        switch (id) {
            case 4: // password by SMS
                dialog = new AlertDialog.Builder(this)
                        .setIcon(com.elvalio.itelmobiledialer.util.ThemeManager.getInstance(this).getIcon())
                        .setTitle(R.string.continue_button)
                        .setMessage(String.format(getString(R.string.signup_message_send_pass_by_sms), getString(R.string.app_name), phoneNumber))
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming starts the 30-second SMS wait, which saves the number
                                // and polls with "signup" requests.
                                new Handler().post(new SmsWaitRunnable());
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                numberField.setText("");
                                dismissDialog(4);
                            }
                        });
                break;
            case 1: // password by voice call
                dialog = new AlertDialog.Builder(this)
                        .setIcon(com.elvalio.itelmobiledialer.util.ThemeManager.getInstance(this).getIcon())
                        .setTitle(R.string.continue_button)
                        .setMessage(String.format(getString(R.string.signup_message_send_pass_by_ivr), phoneNumber, getString(R.string.app_name)))
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The voice call option sends a single "voicecall" request and
                                // starts no timer or progress dialog.
                                sendDialerIntent(SignupActivity.this, "requesttype", "voicecall");
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                numberField.setText("");
                            }
                        });
                break;
            case 3: // exit confirmation
                dialog = new AlertDialog.Builder(this).setIcon(com.elvalio.itelmobiledialer.util.ThemeManager.getInstance(this).getIcon()).setMessage(R.string.exit_confirmation).setTitle(R.string.exit_title)
                        .setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Sends "splash_intent" with an "exit" extra before closing this
                                // activity.
                                Intent exitIntent = new Intent("splash_intent");
                                exitIntent.putExtra("exit", "");
                                LocalBroadcastManager.getInstance(SignupActivity.this).sendBroadcast(exitIntent);
                                finish();
                            }
                        })
                        .setNegativeButton(R.string.no_button, null);
                break;
            case 5: // send the IMEI by SMS
                dialog = new AlertDialog.Builder(this).setIcon(com.elvalio.itelmobiledialer.util.ThemeManager.getInstance(this).getIcon()).setTitle(R.string.continue_button)
                        .setMessage(R.string.signup_message_want_to_send_sms)
                        .setPositiveButton(R.string.ok_button,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                new Handler()
                                        .post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The message is "IMEI:" followed by whatever
                                                // AppUtils.getImei returns.
                                                String message = "IMEI:" + AppUtils.getImei(SignupActivity.this);
                                                try {
                                                    SmsManager smsManager = SmsManager.getDefault();

                                                    // No sent or delivery intents are given, so only
                                                    // exceptions thrown by this call reach the catch
                                                    // block.
                                                    smsManager.sendTextMessage("01000000000", null, message, null, null);

                                                    Toast.makeText(getApplicationContext(), R.string.sms_sent,
                                                            Toast.LENGTH_LONG).show();

                                                    // After a successful send, the flow continues as in
                                                    // dialog 4: the number is saved and the app waits
                                                    // for an SMS acknowledgement.
                                                    new Handler().post(new SmsWaitRunnable());
                                                } catch (Exception e) {
                                                    Toast.makeText(getApplicationContext(),
                                                            R.string.sms_failed_try_again,
                                                            Toast.LENGTH_LONG).show();
                                                    e.printStackTrace();

                                                }
                                            }
                                        });
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                numberField.setText("");
                                dismissDialog(5);
                            }
                        });


                break;
            default:
                break;
        }
        // Unknown ids produce no builder, so null is returned.
        if (dialog != null) {
            return dialog.create();
        } else {
            return null;
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes both registrations from onCreate. Cancelling the timer stops callbacks from
        // running against a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(smsReceiver);
        unregisterReceiver(smsReceiver);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        KeyCharacterMap.load(event.getDeviceId()).getNumber(keyCode);
        // back key asks for exit confirmation
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back opens the cached exit confirmation dialog 3.
            showDialog(3);
        }
        return false;
    }

    public void onResend(View view) {
        // Clearing the flag lets a later SMS wait send "signup" requests again. The screen returns
        // to number entry with an empty field.
        smsAcknowledged = false;
        numberField.setText("");
        resetSignupView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posting to the view delays the work until it is attached, so its window token is
        // available for forcing the soft keyboard.
        numberField.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.toggleSoftInputFromWindow(numberField.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                }
                numberField.requestFocus();
            }
        });
    }

    public void onVoice(View view) {
        // Removing the dialog first makes it rebuild with the current phoneNumber.
        removeDialog(1);
        showDialog(1);
    }

    /**
     * Verifies the stored PIN. It broadcasts "pinverification" now and on each tick of a 20-second
     * timer until a success, a failure reply or the timeout.
     */
    class ActivateRunnable implements Runnable {
        @Override
        public void run() {
            activationStarted = true;
            Log.d("Signup", "OnActivateRunnable");
            showProgress(SignupActivity.this, getString(R.string.singup_in_progress));
            // The SMS wait, if still running, stops before PIN verification starts.
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            // With 20000 ms in total and 2000 ms ticks, about ten further verification requests
            // follow the one sent directly at start.
            countDownTimer = new CountDownTimer(20000, 2000) {
                @Override
                public void onFinish() {
                    // Runs only if the timer is not cancelled, that is when neither a success nor
                    // a failure has stopped it. The PIN step is shown again.
                    showPinInput(SignupActivity.this);
                    dismissProgress(SignupActivity.this);
                    if (!signupSucceeded) {
                        Toast.makeText(SignupActivity.this, R.string.invalid_password, Toast.LENGTH_LONG).show();
                        signupSucceeded = false;
                    }
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    // A "failed" or "unsuccessful" reply clears activationStarted, so the next
                    // tick ends polling here rather than waiting for onFinish.
                    if (activationStarted) {
                        sendDialerIntent(SignupActivity.this, "requesttype", "pinverification");
                        Log.d("Signup", "Sending intent mesage to Service for pinverification");
                    } else {
                        countDownTimer.cancel();
                        if (!signupSucceeded) {
                            Toast.makeText(SignupActivity.this, R.string.invalid_password, Toast.LENGTH_LONG).show();
                            showPinInput(SignupActivity.this);
                            dismissProgress(SignupActivity.this);
                            signupSucceeded = false;
                        }
                    }

                }
            };
            countDownTimer.start();
            // The first request goes out straight away, without waiting for a timer tick.
            sendDialerIntent(SignupActivity.this, "requesttype", "pinverification");
        }
    }

    /**
     * Saves the entered number and waits up to 30 seconds for the service to acknowledge the
     * signup SMS.
     */
    private class SmsWaitRunnable implements Runnable {
        @Override
        public void run() {
            // Both keys get digits only. For example, "8801712345678" is stored whether or not the
            // entered number had spaces or a plus.
            preferences.edit().putString("username", phoneNumber.replaceAll("\\D", "")).putString("phone", phoneNumber.replaceAll("\\D", "")).commit();
            showProgress(SignupActivity.this, getString(R.string.waiting_for_sms));
            // Every 3 seconds a "signup" request is resent until smsAcknowledged is set. After 30
            // seconds the PIN step is shown even if no acknowledgement arrived.
            countDownTimer = new CountDownTimer(30000, 3000) {
                @Override
                public void onFinish() {
                    showPinInput(SignupActivity.this);
                    dismissProgress(SignupActivity.this);
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    if (!smsAcknowledged) {
                        sendDialerIntent(SignupActivity.this, "requesttype", "signup");
                    }
                }
            };
            countDownTimer.start();
        }
    }

}
