package com.elvalio.itelmobiledialer.dialer;

import android.widget.SeekBar;

import com.elvalio.itelmobiledialer.media.MediaHelper;

/**
 * Sets the gain of the received audio from the in-control bar.
 * Progress 0 to 4 is level 1 to 5; the label of the chosen level is highlighted.
 */
final class InControlSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final CallFrameGUIActivity activity;

    InControlSeekBarListener(CallFrameGUIActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int level = progress + 1;
        activity.resetVolumeLabel(seekBar);
        activity.highlightVolumeLabel(seekBar, level);
        activity.inControlValue = level;
        activity.volumeStep = level;
        MediaHelper.receiveLevel = level;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
