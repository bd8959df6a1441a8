package com.elvalio.itelmobiledialer.calllog;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The views of one call log row, kept in the row's tag, and the id of the row bound last.
 */
final class CallLogRowHolder {
	CheckBox selectBox;
	LinearLayout itemLayout;
	boolean showHeader;
	TextView headerText, nameText, numberText, timeText, durationText;
	ImageView typeIcon, photoView;
	LinearLayout headerLayout;
	long id;
}
