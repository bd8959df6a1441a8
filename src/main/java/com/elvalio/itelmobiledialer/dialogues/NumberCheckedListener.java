package com.elvalio.itelmobiledialer.dialogues;

import android.widget.CompoundButton;

/**
 * Keeps a row's checkbox state in the dialogue's checkedStates at the row's position.
 */
final class NumberCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final MultiNumberAdapter adapter;
    final int position;

    NumberCheckedListener(MultiNumberAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        adapter.dialogue.checkedStates.set(position, isChecked);
    }
}
