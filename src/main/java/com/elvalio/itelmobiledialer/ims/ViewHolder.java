package com.elvalio.itelmobiledialer.ims;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of one member row of the members dialog.
 */
final class ViewHolder {
    TextView contactName, contactStatus;
    ImageView state, contactImage;
    ImageButton callButton, videoCallButton, addToContactButton, removeButton;
}
