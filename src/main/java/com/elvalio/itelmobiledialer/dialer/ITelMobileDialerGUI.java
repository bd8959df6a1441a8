package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

/**
 * The dialpad tab: shows what DialerService sends on the dialpad broadcast (registration state,
 * status, balance, operator info) and the typed number, and asks the service to call it.
 */
public class ITelMobileDialerGUI extends Activity {

    /** True until Settings is first saved (pref "first_launch"). */
    public static boolean firstLaunch;
    /** The dialer's title, which the chat screen shows as its own. */
    public static String TITLE;
    /** What the mobile money screen fetches its transfer details with when it opens. */
    public static String[] moneyTransferParams;

    private TextView numberField;
    /** The typed number, and its Copy/Paste menu (long press). */
    EditText editText;
    TextEditMenu editMenu;
    private BroadcastReceiver dialpadReceiver = new DialpadUpdateReceiver(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialpad);
        numberField = (TextView) findViewById(R.id.dialed_number);
        editText = (EditText) numberField;
        editMenu = new TextEditMenu(this);
        editText.setOnLongClickListener(editMenu);
        firstLaunch = getSharedPreferences("MobileDialer", MODE_PRIVATE).getBoolean("first_launch", true);
        TITLE = getTitle().toString();
        // Registration may be over before this screen exists: start from the provider's state.
        setRegistrationStatus(SIPProvider.registered);
        showText(R.id.display_status, DialerService.statusText);
        showText(R.id.info, SIPProvider.infoText);
        LocalBroadcastManager.getInstance(this).registerReceiver(dialpadReceiver,
                new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        // and ask for the balance again, so that it reaches this screen's receiver.
        if (DialerService.instance != null && SIPProvider.registered) {
            DialerService.instance.requestRefresh();
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dialpadReceiver);
        super.onDestroy();
    }

    final void showText(int viewId, String text) {
        ((TextView) findViewById(viewId)).setText(text);
    }

    final void setRegistrationStatus(boolean registered) {
        findViewById(R.id.registration_status).setBackgroundResource(registered ? R.drawable.active : R.drawable.inactive);
    }

    /** Replaces the typed number (a call log entry, or the service's update_number). */
    final void setNumber(String number) {
        numberField.setText(number);
    }

    /** Keys 0-9, * and #: the key's text is the digit. */
    public void onDigit(View v) {
        numberField.append(((Button) v).getText());
    }

    public void onDelete(View v) {
        CharSequence number = numberField.getText();
        if (number.length() > 0) {
            numberField.setText(number.subSequence(0, number.length() - 1));
        }
    }

    /** Asks DialerService to call the typed number; an empty number is refused. */
    public void onCall(View v) {
        String number = numberField.getText().toString();
        if (number.length() == 0) {
            Toast.makeText(this, R.string.empty_number_alert, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("startcall", number);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
