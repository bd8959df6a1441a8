package com.elvalio.itelmobiledialer.dialer;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views and contact of one invite list row, kept as the row's tag.
 */
final class ContactViewHolder {
    boolean newSection;
    long contactId;
    TextView nameView;
    CheckBox inviteBox;
    ImageView contactImage;
    View rowView;
}
