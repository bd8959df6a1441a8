package com.elvalio.itelmobiledialer.dialogues;

import android.widget.CheckBox;
import android.widget.TextView;

/**
 * Views and digits of one row of MultiNumberAdapter.
 */
final class NumberRowHolder {
    TextView numberText;
    CheckBox selectBox;
    String number;
}
