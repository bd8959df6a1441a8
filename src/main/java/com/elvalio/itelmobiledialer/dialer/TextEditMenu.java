/*
 * Builds a focusable drop-down popup from the text_edit_menu layout and wires its Copy and Paste
 * entries to their click listeners. Registered as a long-click listener, it selects all of the
 * activity's editText and drops down under the pressed view.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

/**
 * The dialpad number's Copy/Paste menu: a long press selects the number and shows the menu under
 * it.
 */
final class TextEditMenu extends PopupWindow implements View.OnLongClickListener {

    final ITelMobileDialerGUI activity;

    TextEditMenu(ITelMobileDialerGUI activity) {
        // The null root inflates the layout with no parent, and true makes the popup focusable so
        // it takes key input while shown.
        super(activity.getLayoutInflater().inflate(R.layout.text_edit_menu, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.activity = activity;
        getContentView().findViewById(R.id.text_edit_copy).setOnClickListener(new CopyClickListener(this));
        getContentView().findViewById(R.id.text_edit_paste).setOnClickListener(new PasteClickListener(this));
    }

    @Override
    public boolean onLongClick(View view) {
        activity.editText.selectAll();
        showAsDropDown(view);
        // Returning true consumes the long press, so no other long-click handling runs after the
        // menu opens.
        return true;
    }
}
