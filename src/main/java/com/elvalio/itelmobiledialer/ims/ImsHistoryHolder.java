package com.elvalio.itelmobiledialer.ims;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Views of one ImsHistoryAdapter row, and the group it shows.
 */
final class ImsHistoryHolder {
    TextView header, name, number, time, duration, notification;
    CheckBox selectBox;
    ImageView type, contactImage;
    LinearLayout content, headerLayout;
    String groupId;
}
