/*
 * Binds conversation history rows for ImsHistoryFragment and keeps most of its state on that
 * fragment: name and bitmap caches, selection sets, selectionMode, the saved scroll position, and
 * rowCount with exhausted, which drive paging. bindView saves the scroll position, shows a date
 * header only when the day differs from the row above, asks for more rows when the last loaded row
 * is bound, and fills name, icon, text and unread badge. newView caches child views in a
 * HistoryItemHolder tag that bindView depends on, and click and check listeners are created anew
 * at each bind.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.presence.CallLogManager;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.TextFormatter;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

final class MessageHistoryAdapter extends android.support.v4.widget.CursorAdapter {
	final ImsHistoryFragment owner;

	public MessageHistoryAdapter(ImsHistoryFragment fragment) {
		super(fragment.getActivity(), null, false);
		this.owner = fragment;
		// Each new adapter replaces the fragment's name and bitmap caches, so lookups start over.
		this.owner.phoneNameMap = new HashMap();
		this.owner.phoneIdMap = new HashMap();
	}

	@Override
	public final void bindView(View view, Context context,
			Cursor cursor) {
		// The holder is attached by the row-creating newView below, so the view must come from
		// there.
		HistoryItemHolder holder = (HistoryItemHolder) view.getTag();
		// -- Remember the scroll position
		owner.savedFirstVisible = owner.historyList
				.getFirstVisiblePosition();
		View firstRow = owner.historyList.getChildAt(0);
		owner.savedOffset = firstRow == null ? 0 : firstRow
				.getTop();
		// -- If in selectionMode then show otherwise hide
		// --
		if (this.owner.selectionMode) {
			holder.selectCheck.setVisibility(View.VISIBLE);
		} else {
			holder.selectCheck.setVisibility(View.GONE);
			holder.selectCheck.setChecked(false);
		}

		// Load more histories when the last loaded row is bound
		if (cursor.getPosition() == this.owner.rowCount - 1
				&& !this.owner.exhausted) {
			this.owner.getLoaderManager().restartLoader(0, null, this.owner);
		}

		final String phoneNumber = cursor.getString(cursor
				.getColumnIndex("number"));

		final String messageContent = cursor
				.getString(cursor.getColumnIndex("messagecontent"));
		int messagetype = cursor.getInt(cursor
				.getColumnIndex("messagetype"));
		long messageTime = cursor.getLong(cursor
				.getColumnIndex("date"));
		final long conversationItemId = cursor.getLong(cursor
				.getColumnIndex("_id"));
		final String groupId = cursor.getString(cursor
				.getColumnIndex("groupid"));
		final int deliveryStatus = cursor.getInt(cursor
				.getColumnIndex("deliverystatus"));
		// The position is kept because the cursor is moved to the row above for the date check and
		// must be put back on the row being bound.
		final int position = cursor.getPosition();

		// -- Date Stuff
		final SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(
				"dd, MMM yyyy");
		final String newTime = mSimpleDateFormat.format(cursor
				.getLong(cursor.getColumnIndex("date")));
		String oldTime = "";
		// At position 0 the move to -1 fails, oldTime stays empty and the first row always gets a
		// header.
		if (cursor.moveToPosition(position - 1)) {
			oldTime = mSimpleDateFormat.format(cursor
					.getLong(cursor.getColumnIndex("date")));
		}
		cursor.moveToPosition(position);
		// -- end of date stuff
		// --
		final boolean visibility = oldTime.equalsIgnoreCase("")
				|| !(newTime.equalsIgnoreCase(oldTime));

		if (visibility) {
			holder.headerLayout.setVisibility(View.VISIBLE);
			SimpleDateFormat curDateFormat = new SimpleDateFormat(
					"dd, MMM yyyy");
			String dateString = curDateFormat.format(messageTime);
			String currentDateTimeString = curDateFormat.format(new Date());
			// Yesterday is now minus 86,400,000 ms, and days are compared as formatted strings,
			// not as calendar fields.
			String yesterdayDatetimeString = curDateFormat.format(new Date(System.currentTimeMillis()-24*60*60*1000));
			
			if (dateString.equals(currentDateTimeString))
				dateString = owner.getString(R.string.today);
			else if(dateString.equals(yesterdayDatetimeString)) {
				dateString = owner.getString(R.string.yesterday);
			}
				
			holder.headerText.setText(dateString);
		} else {
			holder.headerLayout.setVisibility(View.GONE);
		}

		// -- Store the data for later access
		// --
		holder.number = phoneNumber;
		holder.groupId = groupId;

		// -- Checkbox part
		// --
		if (owner.selectedNumbers.contains(phoneNumber)
				|| owner.selectedIds.contains(groupId)) {
			holder.selectCheck.setChecked(true);
		} else {
			holder.selectCheck.setChecked(false);
		}

		holder.timeText
				.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(
						new Date(messageTime)));
		// Types 1 and 2 both use the incoming icon and 0 the outgoing one; any other type leaves
		// the background from the row's previous use.
		if (messagetype == 1) {
			holder.typeImage.setBackgroundResource(R.drawable.ims_incoming);
		} else if (messagetype == 0) {
			holder.typeImage.setBackgroundResource(R.drawable.ims_outgoing);
		} else if (messagetype == 2) {
			holder.typeImage.setBackgroundResource(R.drawable.ims_incoming);
		}
		final String name;
		// containsKey is used, so a null name is cached too and that number is not looked up
		// again.
		if (!owner.phoneNameMap.containsKey(phoneNumber)) {
			name = ContactUtils.getContactName(owner.getActivity(), phoneNumber);
			owner.phoneNameMap.put(phoneNumber, name);

		} else {
			name = (String) owner.phoneNameMap.get(phoneNumber);
		}
		Bitmap bvalue;

		// Group rows show the group name and its member count followed by " Participants"; rows
		// with no name show the number with an unknown label.
		if (groupId != null) {
			holder.nameText.setText(CallLogManager.getInstance(owner.getActivity()).getGroupName(groupId));
			holder.numberText.setText(CallLogManager.getInstance(owner.getActivity()).getGroupMembers(groupId).length + " Participants");
		} else if (name == null || name.equals("")) {
			holder.nameText.setText(phoneNumber);
			holder.numberText.setText(owner.getString(R.string.unknown));
		} else {
			holder.nameText.setText(name);
			holder.numberText.setText(phoneNumber);
		}
		// Contact bitmaps are fetched at 96 by 96 and cached per number, null results included.
		if (!owner.phoneIdMap.containsKey(phoneNumber)) {
			bvalue = ProfileImageHelper.getContactBitmap(context, phoneNumber, 96, 96);
			owner.phoneIdMap.put(phoneNumber, bvalue);
		} else {
			bvalue = (Bitmap) owner.phoneIdMap.get(phoneNumber);
		}

		if (groupId != null) {
			holder.contactImage.setImageResource(R.drawable.ic_action_group);
		} else {
			if (bvalue == null) {
				holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
			} else {
				holder.contactImage.setImageBitmap(bvalue);
			}
		}

		// Messages starting with "[file]:" show a transfer status instead of content: outgoing 200
		// is success, 404 failure, anything else ongoing; incoming 200 is success, 1000 ongoing,
		// 404 failure, and other incoming codes leave the text as it was.
		if (messageContent.startsWith("[file]:")) {
			if (messagetype == 0) {
				if (deliveryStatus == 200) {
					holder.messageText.setText(R.string.ft_sending_successful);
				} else if (deliveryStatus == 404) {
					holder.messageText.setText(R.string.ft_sending_failed);
				} else {
					holder.messageText.setText(R.string.ft_sending_ongoing);
				}
			} else if (messagetype == 1) {
				if (deliveryStatus == 200) {
					holder.messageText.setText(R.string.ft_receiving_sucessful);
				} else if (deliveryStatus == 1000) {
					holder.messageText.setText(R.string.ft_receiving_ongoing);
				} else if (deliveryStatus == 404) {
					holder.messageText.setText(R.string.ft_receiving_failed);
				}
			}
		} else
			holder.messageText.setText(TextFormatter.formatText(this.owner.getActivity(),
					messageContent));

		int numberOfMessages;
		// Unread counts come per number for one-to-one rows and per group id for group rows.
		if (groupId == null) {
			numberOfMessages = CallLogManager.getInstance(owner.getActivity()).getUnreadMessageCount(
					phoneNumber);
		} else {
			numberOfMessages = CallLogManager.getInstance(owner.getActivity()).getUnreadGroupMessageCount(groupId);
		}
		if (numberOfMessages > 0) {
			holder.unreadCountText.setVisibility(View.VISIBLE);
			holder.unreadCountText.setText(String.valueOf(numberOfMessages));
		} else {
			holder.unreadCountText.setVisibility(View.GONE);
		}
		holder.contentLayout.setOnClickListener(new HistoryItemClickListener(this, conversationItemId, groupId, phoneNumber));
		holder.selectCheck.setOnCheckedChangeListener(new HistoryItemCheckListener(this, groupId));
	}

	@Override
	public final View newView(Context context, Cursor cursor,
			ViewGroup parent) {
		// Inflates with the fragment's own inflater, built from its saved state.
		View item = owner.getLayoutInflater(this.owner.savedState).inflate(
				R.layout.ims_history_items, null);
		HistoryItemHolder holder = new HistoryItemHolder();
		holder.headerText = ((TextView) item.findViewById(R.id.pcl_header));
		holder.selectCheck = ((CheckBox) item.findViewById(R.id.item_select));
		holder.nameText = ((TextView) item.findViewById(R.id.pcl_name));
		holder.typeImage = ((ImageView) item.findViewById(R.id.pcl_type));
		holder.numberText = ((TextView) item.findViewById(R.id.pcl_number));
		holder.timeText = ((TextView) item.findViewById(R.id.pcl_time));
		holder.contactImage = ((ImageView) item
				.findViewById(R.id.contact_image));
		holder.messageText = ((TextView) item.findViewById(R.id.pcl_duration));
		holder.unreadCountText = ((TextView) item.findViewById(R.id.notification));
		holder.contentLayout = ((LinearLayout) item
				.findViewById(R.id.pcl_content));
		holder.headerLayout = ((LinearLayout) item.findViewById(R.id.header));
		item.setTag(holder);
		return item;
	}

	@Override
	public final boolean areAllItemsEnabled() {
		return false;
	}
}
