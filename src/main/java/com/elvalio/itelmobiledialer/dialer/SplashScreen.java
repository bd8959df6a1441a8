/*
 * Splash activity that starts DialerService, shows the splash layout and runs SplashTaskRunnable
 * after SplashTaskRunnable.DELAY. It listens for local splash_intent broadcasts through a
 * SplashReceiver, registered in onCreate and unregistered in onDestroy. startPending posts the
 * StartupRunnable, which is only created in onCreate. onCreateDialog builds an operator-code
 * prompt, and restartSipProvider asks for a SIP provider restart by local broadcast.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.widget.EditText;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.AppVisibilityTracker;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

public class SplashScreen extends Activity {

    SplashTaskRunnable splashTask = new SplashTaskRunnable(this);
    Handler handler = new Handler();

    BroadcastReceiver splashReceiver = new SplashReceiver(this);

    SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // commit writes synchronously, so these values are stored before startService is called.
        preferences = getSharedPreferences("MobileDialer", MODE_PRIVATE);
        preferences.edit().putString("op_code", "OPERATOR_CODE_PLACEHOLDER")
                .putString("username", "15550100000").putString("password", "PASSWORD_PLACEHOLDER")
                .commit();
        Intent intent = new Intent(SplashScreen.this, DialerService.class);
        startService(intent);

        setContentView(R.layout.splash);

        // The receiver is registered before the delayed splash task is posted, so it is listening
        // by the time that task runs.
        LocalBroadcastManager.getInstance(this).registerReceiver(splashReceiver,
                new IntentFilter("splash_intent"));

        startupRunnable = new StartupRunnable(this);
        handler.postDelayed(splashTask, SplashTaskRunnable.DELAY);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(splashReceiver);
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        AppVisibilityTracker.onUserLeave();
    }

    private StartupRunnable startupRunnable;

    public final void startPending() {
        // Posting runs the StartupRunnable on this handler's thread after the current work, not
        // inside the caller.
        handler.post(startupRunnable);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        EditText text;
        AlertDialog dialog = null;
        switch (id) {
            // Only id 100 builds a dialog. Any other id returns null.
            case 100:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(R.drawable.icon)
                        .setTitle(R.string.operator_code);
                text = new EditText(this);
                text.setInputType(InputType.TYPE_CLASS_NUMBER);
                text.setHint(R.string.operator_code_hint);
                builder.setPositiveButton(android.R.string.ok, new OperatorCodeOkListener(this, text));
                builder.setOnCancelListener(new OperatorCodeCancelListener(this));
                dialog = builder.create();
                // The four tens are pixel spacing around the field inside the dialog.
                dialog.setView(text, 10, 10, 10, 10);
                break;
        }
        return dialog;
    }

    final synchronized void restartSipProvider() {
        // The broadcast carries only a restart_sip_provider extra, and its value is empty.
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");

        intent.putExtra("restart_sip_provider", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

}
