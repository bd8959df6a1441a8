/*
 * Checks the dialpad's copy and paste popup: a long press on the number field opens editMenu,
 * whose copy item puts the whole number on the clipboard and whose paste item replaces the
 * selected range with it.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;

import android.content.ClipboardManager;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextEditMenuTest {

    @Test
    public void longPressCopiesTheNumberAndPasteReplacesABackwardSelection() {
        ITelMobileDialerGUI dialpad = Robolectric.buildActivity(ITelMobileDialerGUI.class).setup().get();
        dialpad.editText.setText("15550100001");
        dialpad.editText.performLongClick();
        dialpad.editMenu.getContentView().findViewById(R.id.text_edit_copy).performClick();
        ClipboardManager clipboard = dialpad.getSystemService(ClipboardManager.class);
        assertEquals("15550100001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        dialpad.editText.setText("123456");
        // The selection runs from 4 back to 1 and covers "234"; pasting gives "1", then
        // "15550100001", then "56", which is "11555010000156".
        dialpad.editText.setSelection(4, 1);
        dialpad.editMenu.getContentView().findViewById(R.id.text_edit_paste).performClick();
        assertEquals("11555010000156", dialpad.editText.getText().toString());
    }
}
