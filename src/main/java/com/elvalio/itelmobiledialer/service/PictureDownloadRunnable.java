package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.ims.GroupMembersFragment;
import com.elvalio.itelmobiledialer.ims.ProfileImageHelper;
import com.elvalio.itelmobiledialer.signalling.FileTransfer;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.File;

/**
 * Downloads a contact's profile picture (profilePictureBaseUrl + number + ".jpg") into its
 * picture file; once stored, the picture's hash is saved, so it is fetched again only when the
 * hash changes, and the members list loads it anew.
 */
final class PictureDownloadRunnable implements Runnable {

    final DialerService service;
    final String number;
    final String hash;

    PictureDownloadRunnable(DialerService service, String number, String hash) {
        this.service = service;
        this.number = number;
        this.hash = hash;
    }

    @Override
    public void run() {
        if (download(SIPProvider.getStunInfo().profilePictureBaseUrl, number,
                ProfileImageHelper.getProfileImageFile(service, number))) {
            service.dbHelper.setProfilePictureHash(number, hash);
            GroupMembersFragment.addHighlightedNumber(number);
        }
    }

    /**
     * GET baseUrl + user + ".jpg" into file. False when there is no picture server or the
     * download fails.
     */
    static boolean download(String baseUrl, String user, File file) {
        return baseUrl != null && baseUrl.length() > 0 && FileTransfer.download(baseUrl + user + ".jpg", file);
    }
}
