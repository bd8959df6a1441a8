/*
 * The send action or an Enter key-down both send the typed message.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * The keyboard's send (or enter) key sends the typed message.
 */
final class EditorActionHandler implements TextView.OnEditorActionListener {
    final SendMessageActivity activity;

    EditorActionHandler(SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Enter only counts on key-down, so one press sends once; returning true consumes the
        // action.
        if (actionId == EditorInfo.IME_ACTION_SEND
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                && event.getAction() == KeyEvent.ACTION_DOWN)) {
            SendMessageActivity.sendTypedMessage(activity);
            return true;
        }
        return false;
    }
}
