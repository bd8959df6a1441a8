package com.elvalio.itelmobiledialer.ims;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Views of one MessageHistoryAdapter row, and the number or group it shows.
 */
final class HistoryItemHolder {
    TextView headerText, nameText, numberText, timeText, messageText, unreadCountText;
    CheckBox selectCheck;
    ImageView typeImage, contactImage;
    LinearLayout contentLayout, headerLayout;
    String number, groupId;
}
