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

/**
 * Adapter for picking contacts. Checked numbers are kept in selectedNumbers.
 */
final class ContactSelectionAdapter extends android.support.v4.widget.CursorAdapter {
	{
		// The initializer runs first, and the constructor then sets an empty list. After
		// construction the field is not null.
		selectedNumbers = null;
	}

	final IMSPeopleSelectionActivity activity;

	public ContactSelectionAdapter(
			IMSPeopleSelectionActivity activity) {
		super(activity, null, false);
		this.activity = activity;
		selectedNumbers = new ArrayList();
	}

	/**
	 * Returns the live list rather than a copy. Changes made by callers show up as checkbox state
	 * on the next bind.
	 */
	public final ArrayList getSelectedNumbers() {
		return selectedNumbers;
	}

	ArrayList selectedNumbers;

	@Override
	public final void bindView(View paramView, Context paramContext,
			Cursor paramCursor) {
		ContactRowHolder holder = (ContactRowHolder) paramView.getTag();
		String number = paramCursor.getString(paramCursor
				.getColumnIndex("number"));
		int presenceStatus = paramCursor.getInt(paramCursor
				.getColumnIndex("presencestate"));
		String presenceNote = paramCursor.getString(paramCursor
				.getColumnIndex("presencenote"));
		String name = paramCursor.getString(paramCursor
				.getColumnIndex("name"));
		if (name == null || name.equals(""))
			holder.nameText.setText(number);
		else
			holder.nameText.setText(name);

		holder.statusText.setText(TextFormatter.formatText(paramContext, presenceNote));
		// Presence codes: 1 is online, 2 is busy, 3 is away, and any other value is offline.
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

		// The static preselected set is shared by all instances. A number is loaded with true
		// once, then removed, so later binds of that contact pass false.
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
		if (numberOfMessages > 0) {
			holder.unreadCountText.setVisibility(View.VISIBLE);
			holder.unreadCountText.setText(formattedNumberOfMessages);
		} else {
			holder.unreadCountText.setVisibility(View.GONE);
		}
		paramView.setOnClickListener(new ContactRowClickListener(this, holder));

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
	public final View newView(Context paramContext, Cursor paramCursor,
			ViewGroup paramViewGroup) {
		View localView = LayoutInflater.from(paramContext).inflate(
				R.layout.ims_contact_selection_row, null);
		ContactRowHolder holder = new ContactRowHolder();
		holder.nameText = ((TextView) localView.findViewById(R.id.name));
		holder.stateImage = ((ImageView) localView.findViewById(R.id.state));
		holder.statusText = ((TextView) localView.findViewById(R.id.status));
		holder.unreadCountText = ((TextView) localView.findViewById(R.id.notification));
		holder.contactImage = ((ImageView) localView.findViewById(R.id.contact_image));
		holder.selectCheck = (CheckBox) localView
				.findViewById(R.id.checkBoxSelection);
		localView.setTag(holder);
		return localView;
	}

}
