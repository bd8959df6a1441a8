package com.elvalio.itelmobiledialer.dialer;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of one More page cell, kept as the cell's tag, and the action of the item it shows.
 */
final class MorePageViewHolder {

    TextView label;
    ImageView icon;
    Intent action;
}
