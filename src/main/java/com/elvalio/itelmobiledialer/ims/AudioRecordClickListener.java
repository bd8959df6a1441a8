/*
 * Click handler that passes its activity and the clicked view to
 * SendMessageActivity.toggleBottomPanel, which opens or closes the recorder panel.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Opens or closes the sound recorder panel.
 */
final class AudioRecordClickListener implements View.OnClickListener {
    final SendMessageActivity activity;

    AudioRecordClickListener(SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        SendMessageActivity.toggleBottomPanel(activity, view);
    }
}
