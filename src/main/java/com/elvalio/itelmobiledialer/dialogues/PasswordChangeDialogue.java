/*
 * Activity form that replaces the value stored under "password" in the "MobileDialer" preferences.
 * onChangePassword accepts the change only when both fields are non-empty and the old field
 * matches the stored value. On success it saves the new value, broadcasts a local registration
 * request and closes. Otherwise it shows a toast and clears both fields.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

public class PasswordChangeDialogue extends Activity {

    private EditText oldPasswordField;
    private EditText newPasswordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call comes first and
        // the icon is set after the layout.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.dialogue_password_change);
        setTitle(R.string.change_password_title);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);

        oldPasswordField = (EditText) findViewById(R.id.old_password);
        newPasswordField = (EditText) findViewById(R.id.new_password);
    }

    public void onCancel(View view) {
        finish();
    }

    public void onChangePassword(View view) {
        String oldPassword = oldPasswordField.getText().toString();
        String newPassword = newPasswordField.getText().toString();

        // When no password is stored, the default is the new-password text, so the match then
        // holds only when both fields contain the same text.
        String storedOldPassword = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString("password",
                newPasswordField.getText().toString());


        boolean ok = (oldPasswordField.getText().length() != 0 && newPasswordField.getText().length() != 0)
                && (storedOldPassword.equals(oldPasswordField.getText().toString()));

        if (ok) {
            getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                    .putString("password", newPassword).commit();
            // commit writes the new value synchronously, before the registration broadcast goes
            // out.
            sendRegistrationIntent();
            finish();
        } else {
            //show error alert and clear fields
            Toast.makeText(this, R.string.invalid_password_alert, Toast.LENGTH_SHORT).show();
            oldPasswordField.setText("");
            newPasswordField.setText("");
        }
    }

    /**
     * Sends the dialer GUI action with a "start_registration" extra through LocalBroadcastManager,
     * so only receivers registered with it in this process get it.
     */
    private synchronized void sendRegistrationIntent() {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("start_registration", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
