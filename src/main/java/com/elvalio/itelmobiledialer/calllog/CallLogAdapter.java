/*
 * Binds call-log cursor rows into list rows for CallLogFragment, reading the number, duration,
 * type, date and _id columns. newView inflates a row and keeps its views in a CallLogRowHolder
 * tag. bindView fills those views and shows a day header whenever a row's day differs from the row
 * above. It also restarts loader 0 when the last row is bound, so another page loads. Contact name
 * and photo are filled in later by tasks posted to the fragment's handler, and those tasks share
 * the name and photo caches held here.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.util.DurationFormatter;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

final class CallLogAdapter extends android.support.v4.widget.CursorAdapter {
	final CallLogFragment fragment;
	/**
	 * Both caches are keyed by phone number and shared with the posted name and photo tasks; a
	 * lookup that returned null is stored too, so a number with no contact is not looked up again.
	 */
	HashMap nameCache = new HashMap();
	HashMap photoCache = new HashMap();

	public CallLogAdapter(CallLogFragment fragment) {
		// Starts with no cursor and no auto-requery; rows appear only once a loaded cursor is
		// swapped in.
		super(fragment.getActivity(), null, false);
		this.fragment = fragment;
	}

	/**
	 * Compares this row's day, formatted as day, month and year, with the row above. A different
	 * day needs a header. Position 0 also needs one: moving to -1 fails, so oldDate stays empty.
	 */
	private static boolean needsDateHeader(Cursor cursor)
	{
		boolean needDateHeader = false;
		int loc = cursor.getPosition();
		SimpleDateFormat formatter = new SimpleDateFormat("dd, MMM yyyy");
		String formattedDate = formatter.format(Long.valueOf(cursor.getLong(cursor.getColumnIndex("date"))));
		String oldDate= "";

		if(cursor.moveToPosition(loc-1))
		{
			oldDate = formatter.format(Long.valueOf(cursor.getLong(cursor.getColumnIndex("date"))));
		}
		// Puts the cursor back on the row being bound, because the caller reads this row's columns
		// afterwards.
		cursor.moveToPosition(loc);

		if (oldDate.equalsIgnoreCase("") || !formattedDate.equalsIgnoreCase(oldDate))
		{
			needDateHeader = true;
		}
		return needDateHeader;
	}

	public final void bindView(View view, Context context, Cursor cursor)
	{
		if (cursor != null) {
			CallLogRowHolder holder = (CallLogRowHolder) view.getTag();
			holder.showHeader = needsDateHeader(cursor);
			
			// Records the first visible position and its pixel offset on every bind, so
			// onLoadFinished can return the list there after a new page is swapped in.
			fragment.firstVisible = fragment.listView.getFirstVisiblePosition();
			View v = fragment.listView.getChildAt(0);
			fragment.topOffset = (v == null) ? 0 : v.getTop();


			if (fragment.editMode) {
				holder.selectBox.setVisibility(View.VISIBLE);
			}
			else {
				holder.selectBox.setVisibility(View.GONE);
				holder.selectBox.setChecked(false);
			}

			// Binding the last row of the current cursor asks for the next page unless the
			// previous load added no rows; for example, with cursorCount 50, binding position 49
			// restarts the loader.
			if (cursor.getPosition()==(fragment.cursorCount-1) && !fragment.loadFinished) {
				fragment.getLoaderManager().restartLoader(0, null, fragment);
			}
			
			if(holder.showHeader) {
				holder.headerLayout.setVisibility(View.VISIBLE);
				SimpleDateFormat formatter = new SimpleDateFormat("dd, MMM yyyy");
				String formattedDate = formatter.format(new Date(cursor.getLong(
						cursor.getColumnIndex("date"))));
				// The header's day string is compared with today, and with now minus 86,400,000 ms
				// (24 hours), both formatted the same way, so only an exact day match becomes
				// Today or Yesterday.
				if (formattedDate.equals(formatter.format(new Date()))) {
					formattedDate = fragment.getString(R.string.today);
				} else if (formattedDate.equals(formatter.format(new Date(System.currentTimeMillis() - 24*60*60*1000)))) {
					formattedDate = fragment.getString(R.string.yesterday);
				}
				holder.headerText.setText(formattedDate);
			}
			else
			{
				holder.headerLayout.setVisibility(View.GONE);
			}

			String number = cursor.getString(cursor.getColumnIndex(
					"number"));
			String duration = cursor.getString(cursor.getColumnIndex(
					"duration"));
			int type = cursor.getInt(cursor.getColumnIndex(
					"type"));
			long date = cursor.getLong(cursor.getColumnIndex(
					"date"));

			holder.id = cursor.getLong(cursor.getColumnIndex(
					"_id"));


			// The checked state comes from selectedIds rather than from the recycled view, so a
			// reused row does not keep another row's tick.
			if (fragment.selectedIds.contains(holder.id))
				holder.selectBox.setChecked(true);
			else
				holder.selectBox.setChecked(false);

			holder.timeText.setText(DateFormat.getTimeInstance(
					DateFormat.SHORT).format(
							new Date(date)));
			// type codes: 0 outgoing, 1 incoming, 2 missed, 3 outgoing through callthrough
			if (type==1)
				holder.typeIcon.setBackgroundResource(android.R.drawable.sym_call_incoming);
			else if (type==0)
				holder.typeIcon.setBackgroundResource(android.R.drawable.sym_call_outgoing);
			else if (type==2)
				holder.typeIcon.setBackgroundResource(android.R.drawable.sym_call_missed);
			else if (type==3)
				holder.typeIcon.setBackgroundResource(R.drawable.outgoing_callthrough);


			// Name and photo are filled in after bindView returns, when the handler runs these
			// tasks against the shared caches.
			fragment.handler.post(new CallLogItemNameTask(this, number, holder));
			fragment.handler.post(new CallLogItemPhotoTask(this, number, holder));
			// Duration is parsed as a whole number; type 3 rows go through the call-through
			// formatter.
			if (type == 3)
				holder.durationText.setText(DurationFormatter.formatCallThrough(Long.parseLong(duration)).toString());
			else
				holder.durationText.setText(DurationFormatter.format(Long.parseLong(duration)).toString());

			// Listeners are attached on each bind because a recycled view now shows a different
			// number and holder.
			holder.itemLayout.setOnClickListener(new CallLogItemClickListener(this, number, holder));
			holder.itemLayout.setOnLongClickListener(new CallLogItemLongClickListener(this));
			holder.selectBox.setOnCheckedChangeListener(new CallLogItemCheckListener(this));
		}
	}

	public final View newView(Context context, Cursor cursor, ViewGroup parent) {
		CallLogRowHolder holder = new CallLogRowHolder();

		LayoutInflater inflater = fragment.getLayoutInflater(CallLogFragment.savedState);
		View view = inflater.inflate(R.layout.calllog_items, null);
		holder = new CallLogRowHolder();
		holder.selectBox = (CheckBox) view.findViewById(R.id.item_select);
		holder.itemLayout = (LinearLayout) view.findViewById(R.id.log_item);
		// CursorAdapter always calls bindView after newView for the same row, and bindView
		// overwrites this header choice.
		holder.showHeader = needsDateHeader(cursor);
		holder.headerText = (TextView) view.findViewById(R.id.header);
		holder.nameText = (TextView) view.findViewById(R.id.pcl_name); 
		holder.typeIcon = (ImageView) view.findViewById(R.id.pcl_type);
		holder.numberText = (TextView) view.findViewById(R.id.pcl_number);
		holder.timeText = (TextView) view.findViewById(R.id.pcl_time);
		holder.photoView = (ImageView) view.findViewById(R.id.contact_image);
		holder.headerLayout = (LinearLayout) view.findViewById(R.id.header_spec);
		holder.durationText = (TextView) view.findViewById(R.id.pcl_duration);
		// The holder tag lets bindView reuse the found views without calling findViewById again.
		view.setTag(holder);
		return view;
	}
	
	/**
	 * Reports that not every row is enabled, so the list checks each position on its own.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
}
