package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

/**
 * Mutes or unmutes the microphone of the call as the mute button is checked.
 */
final class MuteCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final CallFrameGUIActivity activity;

    MuteCheckedListener(CallFrameGUIActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.setMute(isChecked);
    }
}
