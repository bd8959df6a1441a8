/*
 * Pastes clipboard text into the activity's editText in place of the current selection, then
 * closes the edit menu and shows a toast. The clipboard is read first, using the old or new
 * clipboard API according to the device's API level. An empty, textless or unreadable clipboard
 * closes the menu without touching the text. If the whole text is selected it is replaced
 * outright. Otherwise the selected range is spliced out and the cursor is placed just after the
 * pasted text.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.text.ClipboardManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

final class PasteClickListener implements OnClickListener {

    final TextEditMenu menu;

    PasteClickListener(TextEditMenu menu) {
        this.menu = menu;
    }

    @Override
    public final void onClick(View v) {

        String paste = "";

        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                //noinspection deprecation,deprecation
                ClipboardManager clipmgr = (ClipboardManager) menu.activity.getSystemService(Context.CLIPBOARD_SERVICE);
                // If getText returns null here, toString throws, and the catch below closes the
                // menu with the text unchanged.
                paste = clipmgr.getText().toString();
            } else {
                android.content.ClipboardManager clipmgr = (android.content.ClipboardManager)
                        menu.activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData pasteData = clipmgr.getPrimaryClip();
                // An empty clipboard (or a clip without text) on API 11+ closes the menu with no
                // change and no toast.
                if (pasteData == null || pasteData.getItemAt(0).getText() == null) {
                    menu.activity.editMenu.dismiss();
                    return;
                }
                ClipData.Item item = pasteData.getItemAt(0);
                paste = item.getText().toString();
            }


        } catch (Exception e) {
            // A clipboard that can't be read closes the menu with no change, as an empty one does.
            e.printStackTrace();
            menu.activity.editMenu.dismiss();
            return;
        }
        // min and max put the ends in order, because a backwards selection has its start after its
        // end.
        int start = Math.min(menu.activity.editText.getSelectionStart(), menu.activity.editText.getSelectionEnd());
        int end = Math.max(menu.activity.editText.getSelectionStart(), menu.activity.editText.getSelectionEnd());
        int length = menu.activity.editText.getText().length();
        // end - start equals length only when all the text is selected, which includes empty text
        // with an empty selection.
        if (end - start == length) {
            menu.activity.editText.setText(paste);
            // Puts the cursor after the pasted text.
            menu.activity.editText.setSelection(menu.activity.editText.getText().length());
        } else {
            // Replace the selected range with the clipboard text
            CharSequence seq = menu.activity.editText.getText().subSequence(0, length);
            StringBuilder builder = new StringBuilder("");
            //noinspection StringBufferReplaceableByString
            builder.append(seq, 0, start).append(paste).append(seq, end, length);
            menu.activity.editText.setText(builder);
            menu.activity.editText.setSelection(start + paste.length());
        }
        menu.activity.editMenu.dismiss();
        Toast.makeText(menu.activity.getApplicationContext(), R.string.text_pasted, Toast.LENGTH_SHORT).show();

    }
}
