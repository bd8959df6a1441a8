package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Hands the index of a tapped share option to the fragment's host.
 */
final class ShareOptionClickListener implements View.OnClickListener {
    final MultimediaShareAdapter adapter;
    final int index;

    ShareOptionClickListener(MultimediaShareAdapter adapter, int index) {
        this.adapter = adapter;
        this.index = index;
    }

    @Override
    public void onClick(View view) {
        adapter.fragment.optionListener.openAttachmentOption(index);
    }
}
