package com.elvalio.itelmobiledialer.dialogues;

import android.app.Dialog;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialogue that confirms with a chosen subset of a contact's numbers; checkedStates holds, per
 * listed number, whether it is chosen.
 */
final class ConfirmDialogue extends Dialog {
    final List<Boolean> checkedStates = new ArrayList<Boolean>();

    ConfirmDialogue(Context context) {
        super(context);
    }
}
