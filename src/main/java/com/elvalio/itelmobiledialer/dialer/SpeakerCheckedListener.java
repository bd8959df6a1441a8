package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

/**
 * Turns the loudspeaker on or off as the speaker button is checked.
 */
final class SpeakerCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final CallFrameGUIActivity activity;

    SpeakerCheckedListener(CallFrameGUIActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.setSpeaker(isChecked);
    }
}
