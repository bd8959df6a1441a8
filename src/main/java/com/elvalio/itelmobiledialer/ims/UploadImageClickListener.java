package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Lets the user pick or take a new profile picture.
 */
final class UploadImageClickListener implements View.OnClickListener {
    final StatusChangeFragment fragment;

    UploadImageClickListener(StatusChangeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        StatusChangeFragment.selectProfileImage(fragment);
    }
}
