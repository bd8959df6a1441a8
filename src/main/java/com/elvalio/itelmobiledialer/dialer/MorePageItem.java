package com.elvalio.itelmobiledialer.dialer;

import android.content.Intent;

/**
 * One cell of the More page: icon, label and the screen it opens.
 */
final class MorePageItem {

    final int iconResId;
    final int label;
    final Intent action;

    MorePageItem(int iconResId, int label, Intent action) {
        this.iconResId = iconResId;
        this.label = label;
        this.action = action;
    }
}
