package com.elvalio.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signup.SignUpSMSBroadcastReceiver;
import com.elvalio.itelmobiledialer.signup.SignupActivity;
import com.elvalio.itelmobiledialer.signup.SignupActivityWithSMS;
import com.elvalio.itelmobiledialer.sms.NewSMSActivity;
import com.elvalio.mobiledialer.z_phone.ninefone.R;
import com.elvalio.stubs.OperatorServer;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Sign-up as a new user meets it: the service starts with no stored account (as a push or the main
 * screen's restart starts it) and opens the operator's sign-up screen, which signs up on the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SignupTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    private OperatorServer server;
    private Host host;

    @Before
    public void launch() throws Exception {
        server = new OperatorServer(0, 0).start();
        // The provisioning server is written before any test starts the service that reads it.
        prefs.edit().putString("provisioning_server", "http://localhost:" + server.getHttpPort()).commit();
        host = new Host(null);
    }

    @After
    public void end() throws InterruptedException {
        host.stopAll();
        // The service's release thread clears the provider's static state half a second later.
        Thread.sleep(1000);
        server.stop();
    }

    private Activity startService(String opCode, Class<? extends Activity> screen) {
        // Only the operator code is stored, no account, so starting the service leads to the given
        // sign-up screen class.
        prefs.edit().putString("op_code", opCode).commit();
        host.start(new Intent(app, DialerService.class));
        waitFor(() -> screen.isInstance(host.shown()));
        return host.shown();
    }

    @Test
    public void numberGetsAPinBySmsAWrongPinIsRefusedAndTheSmsPinRegisters() {
        Activity signup = startService(OperatorServer.OPERATOR_CODE, SignupActivity.class);
        ((EditText) signup.findViewById(R.id.numberfield)).setText("1712345678");
        signup.findViewById(R.id.signup).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> signup.findViewById(R.id.passfield).getVisibility() == View.VISIBLE);

        ((EditText) signup.findViewById(R.id.passfield)).setText("0");
        signup.findViewById(R.id.signup2).performClick();
        // A wrong PIN gives the invalid-password toast, leaving the screen open and nothing
        // registered.
        waitFor(() -> signup.getString(R.string.invalid_password).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!SIPProvider.registered && !signup.isFinishing());

        // The phone's system hands the switch's SMS to the app's SMS Retriever receiver.
        new SignUpSMSBroadcastReceiver().onReceive(app, new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, Status.RESULT_SUCCESS)
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, server.smsToPhone("8801712345678")));
        waitFor(() -> SIPProvider.registered && prefs.getString("username", "").equals("8801712345678"));
    }

    @Test
    public void identitySmsToTheSignupNumberRegistersAndTheNewAccountSendsMoneyAndSms() {
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(phone).setImei("356938035643809");
        Activity signup = startService(OperatorServer.SMS_SIGNUP_CODE, SignupActivityWithSMS.class);
        ((CheckBox) signup.findViewById(R.id.terms_checkbox)).setChecked(true);
        signup.findViewById(R.id.signup).performClick();

        // The phone network hands the phone's SMS to the switch; the screen starts polling 15 s later.
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        server.smsFromPhone("15550100777", sms.getDestinationAddress(), sms.getText());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        waitFor(() -> SIPProvider.registered && prefs.getString("username", "").equals("15550100777"));

        // The operator's money and SMS servers know the new account, and its wallet starts at 100.00.
        prefs.edit().putString("money_server", "localhost:" + server.getMoneyPort()).commit();
        host.start(new Intent(app, MoneyTransferActivity.class));
        waitFor(() -> host.shown() instanceof MoneyTransferActivity && ((MoneyTransferActivity) host.shown()).services.size() == 3);
        Activity money = host.shown();
        money.findViewById(R.id.new_transfer).performClick();
        waitFor(() -> money.findViewById(R.id.transaction_type) != null
                && ((Spinner) money.findViewById(R.id.transaction_type)).getCount() == 2);
        ((EditText) money.findViewById(R.id.transaction_number)).setText("8801712345678");
        ((EditText) money.findViewById(R.id.amount)).setText("25");
        money.findViewById(R.id.submit_button).performClick();
        waitFor(() -> money.findViewById(R.id.confirm_button) != null);
        money.findViewById(R.id.confirm_button).performClick();
        Dialog password = ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.confirmation_password)).setText(prefs.getString("password", ""));
        password.findViewById(R.id.ok_button).performClick();
        // From the 100.00 start, 74.75 is left after sending 25, so the wallet drops by 25.25.
        String done = "Transaction 1: 25 USD sent to 8801712345678 (bKash, Personal). Balance 74.75 USD.";
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && done.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));

        host.start(new Intent(app, NewSMSActivity.class).putExtra("to1", "15550100001").putExtra("compose", "Hi"));
        SmsMoreBootTest.send((NewSMSActivity) host.shown());
        waitFor(() -> server.getSms().equals(Arrays.asList("15550100777 to 15550100001: Hi")));
    }

    @Test
    public void aPhoneTheSwitchDoesNotKnowGetsNoAnswerAndAVoiceCallIsAcknowledged() {
        startService(OperatorServer.OPERATOR_CODE, SignupActivity.class);
        List<String> answers = new CopyOnWriteArrayList<>();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
        // Answers come back on the sign-up intent's action; each one's request type is collected.
        lbm.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getStringExtra("requesttype"));
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.signupintent"));
        Intent request = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        // sendBroadcastSync delivers to local receivers before it returns, so the signup request
        // is handled while no username is stored.
        lbm.sendBroadcastSync(request.putExtra("requesttype", "signup"));
        prefs.edit().putString("username", "8801712345678").commit();
        // The same intent goes again with requesttype overwritten, now with a username stored.
        lbm.sendBroadcastSync(request.putExtra("requesttype", "voicecall"));
        waitFor(() -> answers.contains("sms_ack"));
        // Only the voice call gets an answer, "sms_ack"; the signup request for the unknown phone
        // gets none.
        assertEquals(Arrays.asList("sms_ack"), answers);
    }

    private void waitFor(BooleanSupplier condition) {
        // runUntil returning false fails the test here, so no test goes on with its condition
        // unmet.
        assertTrue(host.runUntil(condition));
    }
}
