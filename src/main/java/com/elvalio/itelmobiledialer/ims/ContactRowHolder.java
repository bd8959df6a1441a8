package com.elvalio.itelmobiledialer.ims;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of one row of the people picker.
 */
final class ContactRowHolder {
    TextView nameText, statusText, unreadCountText;
    ImageView stateImage, contactImage;
    CheckBox selectCheck;
}
