/*
 * Listens for the "uploadComplete" broadcast from the profile picture upload and shows a short
 * toast for the outcome.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

/**
 * Tells the user whether the profile picture upload worked.
 */
final class UploadCompleteReceiver extends BroadcastReceiver {
    final StatusChangeFragment fragment;

    UploadCompleteReceiver(StatusChangeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without "success" counts as a failed upload.
        Toast.makeText(context, intent.getBooleanExtra("success", false)
                ? R.string.profile_picture_uploaded : R.string.profile_picture_upload_failed,
                Toast.LENGTH_SHORT).show();
    }
}
