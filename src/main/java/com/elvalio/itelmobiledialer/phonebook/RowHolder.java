package com.elvalio.itelmobiledialer.phonebook;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one phone book row, kept in the row's tag.
 */
final class RowHolder {
	TextView nameView;
	ImageView callFreeIcon;
	ImageView contactImage;
	TextView headerView;
}
