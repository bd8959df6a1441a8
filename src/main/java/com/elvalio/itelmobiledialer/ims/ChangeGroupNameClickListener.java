/*
 * Click handler for the group options: it hides the options panel, then shows a dialog whose text
 * field starts with the current group name. OK trims the input and passes a non-empty name to
 * SendMessageActivity.changeGroupName. Cancel, or a name that is empty or only spaces, changes
 * nothing.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

/**
 * Asks for a new group name; a non-empty name is sent and shown.
 */
final class ChangeGroupNameClickListener implements View.OnClickListener {
    final SendMessageActivity activity;

    ChangeGroupNameClickListener(SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.optionsPanel.setVisibility(View.GONE);
        // Declared final so the anonymous OK listener can read the field's text later, when the
        // button is pressed.
        final EditText input = new EditText(activity);
        input.setText(activity.groupName);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.change_group_name)
                .setView(input)
                .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = input.getText().toString().trim();
                        if (name.length() > 0) {
                            SendMessageActivity.changeGroupName(activity, name);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
