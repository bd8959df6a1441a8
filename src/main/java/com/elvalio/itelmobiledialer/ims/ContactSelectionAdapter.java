/*
 * Shows contacts from a cursor as rows a user can tick, and keeps the ticked numbers while rows
 * are recycled. newView inflates a row and stores its child views in a ContactRowHolder tag, which
 * bindView reads back, so every bound view must come from newView. Each row shows the name (or the
 * number when the name is empty), the formatted presence note, a presence icon, a photo and an
 * unread badge. The checkbox is set from selectedNumbers before the row's ContactCheckListener is
 * attached, and getSelectedNumbers hands that same list to the activity.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.presence.CallLogManager;
import com.elvalio.itelmobiledialer.util.TextFormatter;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

import java.util.ArrayList;

final class ContactSelectionAdapter extends android.support.v4.widget.CursorAdapter {
	{
		// Runs before the constructor body, which then replaces the null with an empty list, so
		// selectedNumbers is non-null once construction ends.
		selectedNumbers = null;
	}

	final IMSPeopleSelectionActivity activity;

	public ContactSelectionAdapter(
			IMSPeopleSelectionActivity activity) {
		// Starts with no cursor and no auto-requery, so the list is empty until a cursor is given
		// to the adapter.
		super(activity, null, false);
		this.activity = activity;
		selectedNumbers = new ArrayList();
	}

	/**
	 * Returns the live list rather than a copy, so a caller's changes decide which boxes show
	 * checked at the next bind.
	 */
	public final ArrayList getSelectedNumbers() {
		return selectedNumbers;
	}

	ArrayList selectedNumbers;

	@Override
	public final void bindView(View view, Context context,
			Cursor cursor) {
		ContactRowHolder holder = (ContactRowHolder) view.getTag();
		String number = cursor.getString(cursor
				.getColumnIndex("number"));
		int presenceStatus = cursor.getInt(cursor
				.getColumnIndex("presencestate"));
		String presenceNote = cursor.getString(cursor
				.getColumnIndex("presencenote"));
		String name = cursor.getString(cursor
				.getColumnIndex("name"));
		// Both a null and an empty name fall back to the raw number.
		if (name == null || name.equals(""))
			holder.nameText.setText(number);
		else
			holder.nameText.setText(name);

		holder.statusText.setText(TextFormatter.formatText(context, presenceNote));
		// Presence codes: 1 shows online, 2 busy, 3 away, and any other value, including 0, shows
		// offline.
		if (presenceStatus == 1)
			holder.stateImage
					.setBackgroundResource(android.R.drawable.presence_online);
		else if (presenceStatus == 3)
			holder.stateImage.setBackgroundResource(android.R.drawable.presence_away);
		else if (presenceStatus == 2)
			holder.stateImage.setBackgroundResource(android.R.drawable.presence_busy);
		else
			holder.stateImage
					.setBackgroundResource(android.R.drawable.presence_offline);

		// The true flag is passed only at the first bind of a preselected number, because the
		// number is then removed from the shared static set; later binds of that number pass
		// false.
		if (IMSPeopleSelectionActivity.preselectedNumbers.contains(number)) {
			this.activity.contactImageLoader.loadImage(number,
					holder.contactImage, true);
			IMSPeopleSelectionActivity.preselectedNumbers.remove(number);
		} else {
			this.activity.contactImageLoader.loadImage(number,
					holder.contactImage, false);
		}

		int numberOfMessages = CallLogManager.getInstance(this.activity)
				.getUnreadMessageCount(number);
		String formattedNumberOfMessages = String.valueOf(numberOfMessages);
		// A count of 0 or less hides the badge, and a recycled row that showed a count loses it.
		if (numberOfMessages > 0) {
			holder.unreadCountText.setVisibility(View.VISIBLE);
			holder.unreadCountText.setText(formattedNumberOfMessages);
		} else {
			holder.unreadCountText.setVisibility(View.GONE);
		}
		// A new click listener per bind replaces the one left by the row's previous number.
		view.setOnClickListener(new ContactRowClickListener(this, holder));

		// setting checkbox's checked status. A recycled row still holds the listener of the number
		// it showed before, so that listener is taken off first.
		holder.selectCheck.setOnCheckedChangeListener(null);

		if (selectedNumbers.contains(number)) {
			holder.selectCheck.setChecked(true);
		} else {
			holder.selectCheck.setChecked(false);
		}

		// setting checkbox click listener
		holder.selectCheck.setOnCheckedChangeListener(new ContactCheckListener(this, number));
	}

	@Override
	public final View newView(Context context, Cursor cursor,
			ViewGroup parent) {
		View row = LayoutInflater.from(context).inflate(
				R.layout.ims_contact_selection_row, null);
		ContactRowHolder holder = new ContactRowHolder();
		holder.nameText = ((TextView) row.findViewById(R.id.name));
		holder.stateImage = ((ImageView) row.findViewById(R.id.state));
		holder.statusText = ((TextView) row.findViewById(R.id.status));
		holder.unreadCountText = ((TextView) row.findViewById(R.id.notification));
		holder.contactImage = ((ImageView) row.findViewById(R.id.contact_image));
		holder.selectCheck = (CheckBox) row
				.findViewById(R.id.checkBoxSelection);
		row.setTag(holder);
		return row;
	}

}
