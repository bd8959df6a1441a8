package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.ims.ProfileImageHelper;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/**
 * Downloads the user's own profile picture (after the switch reported a new hash) into the
 * user's picture file.
 */
final class OwnPictureDownloadRunnable implements Runnable {

    final DialerService service;

    OwnPictureDownloadRunnable(DialerService service) {
        this.service = service;
    }

    @Override
    public void run() {
        PictureDownloadRunnable.download(SIPProvider.getStunInfo().profilePictureBaseUrl, service.getUsername(),
                ProfileImageHelper.getProfileImageFile(service, null));
    }
}
