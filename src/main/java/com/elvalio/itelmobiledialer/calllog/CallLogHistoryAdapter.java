/*
 * Binds call log cursor rows into recycled list items. newView inflates a row and stores a
 * CallLogRowHolder as its tag, and bindView fills that holder from the current row. Names and
 * photos are looked up once per number and kept in two maps for the adapter's lifetime. bindView
 * also reads and writes state on the owning fragment: edit mode, selected ids, scroll position,
 * and the row count that decides when the loader is restarted.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.DurationFormatter;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Binds the history's call log rows as CallLogAdapter does: per-day headers, type icon, duration,
 * cached contact name and photo, a check box in edit mode, and the next page at the last row.
 */
final class CallLogHistoryAdapter extends android.support.v4.widget.CursorAdapter {
	final CallLogHistoryFragment fragment;
	final HashMap<String, String> nameCache = new HashMap<String, String>();
	final HashMap<String, Bitmap> photoCache = new HashMap<String, Bitmap>();

	CallLogHistoryAdapter(CallLogHistoryFragment fragment) {
		super(fragment.getActivity(), null, false);
		this.fragment = fragment;
	}

	private static String day(Cursor cursor) {
		return new SimpleDateFormat("dd, MMM yyyy").format(new Date(cursor.getLong(cursor.getColumnIndex("date"))));
	}

	@Override
	public final void bindView(View view, Context context, Cursor cursor) {
		CallLogRowHolder holder = (CallLogRowHolder) view.getTag();
		int position = cursor.getPosition();
		String today = day(cursor);
		// Peeks at the previous row to decide the day header. At position 0, moveToPosition(-1)
		// fails, so the header shows; otherwise it shows only when the two day strings differ.
		holder.showHeader = !cursor.moveToPosition(position - 1) || !day(cursor).equals(today);
		// The cursor must return to this row before columns are read, or the item would show the
		// previous call's data.
		cursor.moveToPosition(position);
		fragment.firstVisible = fragment.listView.getFirstVisiblePosition();
		View first = fragment.listView.getChildAt(0);
		fragment.topOffset = (first == null) ? 0 : first.getTop();
		// The listener is cleared before setChecked so that the recycled row's old listener does
		// not react to the programmatic change; a new listener is attached at the end.
		holder.selectBox.setOnCheckedChangeListener(null);
		holder.selectBox.setVisibility(fragment.editMode ? View.VISIBLE : View.GONE);
		// Reaching the last loaded row while more remain restarts loader 0, with the fragment as
		// callbacks, to fetch further rows.
		if (position == fragment.cursorCount - 1 && !fragment.loadFinished) {
			fragment.getLoaderManager().restartLoader(0, null, fragment);
		}
		holder.headerLayout.setVisibility(holder.showHeader ? View.VISIBLE : View.GONE);
		SimpleDateFormat formatter = new SimpleDateFormat("dd, MMM yyyy");
		if (today.equals(formatter.format(new Date()))) {
			today = fragment.getString(R.string.today);
		} else if (today.equals(formatter.format(new Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000)))) {
			today = fragment.getString(R.string.yesterday);
		}
		holder.headerText.setText(today);

		String number = cursor.getString(cursor.getColumnIndex("number"));
		long duration = cursor.getLong(cursor.getColumnIndex("duration"));
		int type = cursor.getInt(cursor.getColumnIndex("type"));
		holder.id = cursor.getLong(cursor.getColumnIndex("_id"));
		holder.selectBox.setChecked(fragment.editMode && fragment.selectedIds.contains(holder.id));
		holder.timeText.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(
				new Date(cursor.getLong(cursor.getColumnIndex("date")))));
		// type codes: 0 outgoing, 1 incoming, 2 missed, 3 outgoing through callthrough
		int[] icons = {android.R.drawable.sym_call_outgoing, android.R.drawable.sym_call_incoming,
				android.R.drawable.sym_call_missed, R.drawable.outgoing_callthrough};
		// Type codes outside 0 to 3 set no icon.
		if (type >= 0 && type < icons.length) {
			holder.typeIcon.setBackgroundResource(icons[type]);
		}
		holder.durationText.setText(type == 3 ? DurationFormatter.formatCallThrough(duration)
				: DurationFormatter.format(duration));

		// containsKey is used rather than get, so a number without a contact, whose name is null,
		// is also cached and not looked up again.
		if (!nameCache.containsKey(number)) {
			nameCache.put(number, ContactUtils.getContactName(context, number));
		}
		String name = nameCache.get(number);
		// Without a name, the number moves to the name line and the number line shows the unknown
		// label.
		boolean named = name != null && name.length() > 0;
		holder.nameText.setText(named ? name : number);
		holder.numberText.setText(named ? number : fragment.getString(R.string.unknown));
		if (!photoCache.containsKey(number)) {
			photoCache.put(number, ContactUtils.getContactPhoto(context, number));
		}
		Bitmap photo = photoCache.get(number);
		if (photo == null) {
			holder.photoView.setImageResource(R.drawable.pic_phonebook_no_image);
		} else {
			holder.photoView.setImageBitmap(photo);
		}

		CallLogHistoryRowListener listener = new CallLogHistoryRowListener(this, number, holder);
		holder.itemLayout.setOnClickListener(listener);
		holder.itemLayout.setOnLongClickListener(listener);
		holder.selectBox.setOnCheckedChangeListener(listener);
	}

	@Override
	public final View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = fragment.getLayoutInflater(CallLogHistoryFragment.savedState).inflate(R.layout.calllog_items, null);
		// Every child view is found once per inflated row; bindView then reuses the holder instead
		// of searching the views on each bind.
		CallLogRowHolder holder = new CallLogRowHolder();
		holder.selectBox = (CheckBox) view.findViewById(R.id.item_select);
		holder.itemLayout = (LinearLayout) view.findViewById(R.id.log_item);
		holder.headerText = (TextView) view.findViewById(R.id.header);
		holder.nameText = (TextView) view.findViewById(R.id.pcl_name);
		holder.typeIcon = (ImageView) view.findViewById(R.id.pcl_type);
		holder.numberText = (TextView) view.findViewById(R.id.pcl_number);
		holder.timeText = (TextView) view.findViewById(R.id.pcl_time);
		holder.photoView = (ImageView) view.findViewById(R.id.contact_image);
		holder.headerLayout = (LinearLayout) view.findViewById(R.id.header_spec);
		holder.durationText = (TextView) view.findViewById(R.id.pcl_duration);
		view.setTag(holder);
		return view;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Tells the ListView that items may differ in enabled state, so it asks isEnabled for each
		// position.
		return false;
	}
}
