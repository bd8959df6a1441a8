package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

/**
 * Turns the call's sound off or on as the sound button is checked.
 */
final class SoundCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final CallFrameGUIActivity activity;

    SoundCheckedListener(CallFrameGUIActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.setSoundOff(isChecked);
    }
}
