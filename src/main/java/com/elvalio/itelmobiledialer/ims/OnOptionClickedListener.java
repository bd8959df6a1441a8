package com.elvalio.itelmobiledialer.ims;

/**
 * Host of MultimediaShareFragment: receives the chosen share option (0 photo, 1 video, 2 gallery
 * image, 3 file).
 */
interface OnOptionClickedListener {
    void openAttachmentOption(int optionType);
}
