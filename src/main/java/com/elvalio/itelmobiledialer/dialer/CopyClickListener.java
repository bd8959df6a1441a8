/*
 * Copies the selected part of the activity's editText to the clipboard and then closes the edit
 * menu. The two selection ends are put in order with min and max, because a selection made
 * backwards has its start after its end. An empty selection copies nothing but still dismisses the
 * menu.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

final class CopyClickListener implements OnClickListener {

    final TextEditMenu menu;

    CopyClickListener(TextEditMenu menu) {
        this.menu = menu;
    }

    @Override
    public final void onClick(View v) {

        int start = Math.min(menu.activity.editText.getSelectionStart(), menu.activity.editText.getSelectionEnd());
        int end = Math.max(menu.activity.editText.getSelectionStart(), menu.activity.editText.getSelectionEnd());
        if (end != start) {

            String text = menu.activity.editText.getText().toString().substring(start, end);

            try {
                // Before Honeycomb only the older text ClipboardManager exists. From API 11 on,
                // the content ClipboardManager is given a plain-text ClipData.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {

                    android.text.ClipboardManager clipmgr = (android.text.ClipboardManager) menu.activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipmgr.setText(text);
                } else {
                    android.content.ClipboardManager clipmgr = (android.content.ClipboardManager) menu.activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData cd = ClipData.newPlainText("Copied Text", text);
                    clipmgr.setPrimaryClip(cd);
                }
                // The toast shows only if the clipboard call returns without throwing. Any
                // exception is printed, and the menu closes either way.
                Toast.makeText(menu.activity.getApplicationContext(), R.string.text_copied_to_clipboard, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        menu.activity.editMenu.dismiss();
    }
}
