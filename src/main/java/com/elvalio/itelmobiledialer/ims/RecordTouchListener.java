/*
 * Turns a held touch into one recording session on the fragment, starting on press and stopping on
 * release.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.MotionEvent;
import android.view.View;

/**
 * Hold to record: pressing the button starts recording, releasing it stops and delivers it.
 */
final class RecordTouchListener implements View.OnTouchListener {
    final AudioRecorderFragment fragment;

    RecordTouchListener(AudioRecorderFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            AudioRecorderFragment.startRecording(fragment);
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            AudioRecorderFragment.stopRecording(fragment);
        }
        // Consuming every event, including the first press, keeps the later release events coming
        // to this listener.
        return true;
    }
}
