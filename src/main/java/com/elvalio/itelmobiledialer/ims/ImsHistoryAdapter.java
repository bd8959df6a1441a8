/*
 * Binds each row of the message history cursor to an item view: a day header, contact or group
 * name and picture, time, direction icon, message preview and unread badge. newView builds the
 * view and stores an ImsHistoryHolder as its tag, and bindView reads the holder back. Binding also
 * drives the owning GroupMessagesFragment. It writes the list's scroll position into the fragment
 * and restarts the loader when the last loaded row is bound. Contact names and photos are cached
 * per number for the adapter's lifetime.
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

final class ImsHistoryAdapter extends android.support.v4.widget.CursorAdapter
{
    final GroupMessagesFragment owner;
    /**
     * Number to contact name; null results are cached too, so each number is looked up once.
     */
    private HashMap        numberNameCache;
    /**
     * Number to contact photo, cached the same way, null included.
     */
    private HashMap        photoCache;


    public ImsHistoryAdapter(GroupMessagesFragment fragment)
    {
        super(fragment.getActivity(), null, false);
        numberNameCache = new HashMap();
        photoCache = new HashMap();

        owner = fragment;
    }

    public final void bindView(View view, Context context, Cursor cursor)
    {
        ImsHistoryHolder imsHistoryHolder = (ImsHistoryHolder)view.getTag();
        // The first visible row and its top offset are saved on every bind, so onLoadFinished can
        // restore the scroll position after a new cursor arrives.
        owner.savedPosition = owner.historyList.getFirstVisiblePosition();
        View first = owner.historyList.getChildAt(0);
        owner.savedOffset = (first == null) ? 0 : first.getTop();
        if(owner.selectionMode)
        {
            imsHistoryHolder.selectBox.setVisibility(View.VISIBLE);
        } else
        {
            imsHistoryHolder.selectBox.setVisibility(View.GONE);
            imsHistoryHolder.selectBox.setChecked(false);
        }
        // Binding the last loaded row asks for more: with totalCount 50, binding position 49
        // restarts the loader unless loading is complete.
        if(cursor.getPosition() == owner.totalCount - 1 && !owner.loadComplete)
            owner.getLoaderManager().restartLoader(0, null, owner);
        String number = cursor.getString(cursor.getColumnIndex("number"));
        String messageContent = cursor.getString(cursor.getColumnIndex("messagecontent"));
        int messageType = cursor.getInt(cursor.getColumnIndex("messagetype"));
        long date = cursor.getLong(cursor.getColumnIndex("date"));
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        String groupId = cursor.getString(cursor.getColumnIndex("groupid"));
        int position = cursor.getPosition();
        
        // This row's day is compared with the previous row's, so rows from the same calendar day
        // share one header above the first of them.
        SimpleDateFormat formatter = new SimpleDateFormat("dd, MMM yyyy"); 
        String newTime = formatter.format(cursor.getLong(cursor.getColumnIndex("date")));
        String oldTime = "";
        // At position 0 there is no previous row, oldTime stays "", and a header is always shown.
        if(cursor.moveToPosition(position -1)){
        	 oldTime = formatter.format(cursor.getLong(cursor.getColumnIndex("date")));
        }
        // Moves the cursor back to the row being bound after peeking at the previous one.
        cursor.moveToPosition(position);
        // The header shows when there is no previous day or the day differs.
        boolean shouldSectionbeVisible = !oldTime.equalsIgnoreCase("") && newTime.equalsIgnoreCase(oldTime)? false : true;
        if(shouldSectionbeVisible)
        {
        	imsHistoryHolder.headerLayout.setVisibility(View.VISIBLE);
            SimpleDateFormat sdf = new SimpleDateFormat("dd, MMM yyyy");               
            String formattedDate = sdf.format(date); 
            if(formattedDate.equals(sdf.format(new Date()))) {
            	formattedDate = owner.getString(R.string.today);
            } else if(formattedDate.equals(sdf.format(new Date(System.currentTimeMillis() - 24 * 3600 * 1000)))) {
            	formattedDate = owner.getString(R.string.yesterday);
            }
        	imsHistoryHolder.header.setText(formattedDate); 
        }
        else
        	imsHistoryHolder.headerLayout.setVisibility(View.GONE);
        imsHistoryHolder.groupId = groupId;
        // One-to-one rows have a null groupId, so their box is checked only if the list holds
        // null.
        if(owner.selectedNumbers.contains(groupId))
            imsHistoryHolder.selectBox.setChecked(true);
        else
            imsHistoryHolder.selectBox.setChecked(false);
        imsHistoryHolder.time.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(date)));
        // Types 1 and 2 both get the incoming icon and 0 the outgoing icon; any other value leaves
        // the background as it was.
        if(messageType == 1)
            imsHistoryHolder.type.setBackgroundResource(R.drawable.ims_incoming);
        else
        if(messageType == 0)
            imsHistoryHolder.type.setBackgroundResource(R.drawable.ims_outgoing);
        else
        if(messageType == 2)
            imsHistoryHolder.type.setBackgroundResource(R.drawable.ims_incoming);
        String name;
        // containsKey is used instead of a null check so that a cached null name is not fetched
        // again.
        if(!numberNameCache.containsKey(number))
        {
            name = ContactUtils.getContactName(owner.getActivity(), number);
            numberNameCache.put(number, name);
        } else
        {
            name = (String)numberNameCache.get(number);
        }
        // Group rows show the group name and a member count such as "3 Participants"; unknown
        // contacts show the number as the name and an unknown label below it.
        if(groupId != null)
        {
            imsHistoryHolder.name.setText(CallLogManager.getInstance(owner.getActivity()).getGroupName(groupId));
            imsHistoryHolder.number.setText(CallLogManager.getInstance(owner.getActivity()).getGroupMembers(groupId).length + " Participants");
        } else
        if(name == null || name.equals(""))
        {
            imsHistoryHolder.name.setText(number);
            imsHistoryHolder.number.setText(owner.getString(R.string.unknown));
        } else
        {
            imsHistoryHolder.name.setText(name);
            imsHistoryHolder.number.setText(number);
        }
        Bitmap bitmap;
        if(!photoCache.containsKey(number))
        {
            bitmap = ContactUtils.getContactPhoto(owner.getActivity(), number);
            photoCache.put(number, bitmap);
        } else
        {
            bitmap = (Bitmap)photoCache.get(number);
        }
        // Groups always get the group icon, whatever photo was cached for the number.
        if(groupId != null)
            imsHistoryHolder.contactImage.setImageResource(R.drawable.ic_action_group);
        else
        if(bitmap == null)
        {
            imsHistoryHolder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
        } else
        {
            imsHistoryHolder.contactImage.setImageBitmap(bitmap);
        }
        imsHistoryHolder.duration.setText(TextFormatter.formatText(context, messageContent));
        int unreadMessageCount;
        // Unread counts come per group for group rows and per number otherwise; a count of 0 hides
        // the badge.
        if(groupId == null)
            unreadMessageCount = CallLogManager.getInstance(owner.getActivity()).getUnreadMessageCount(number);
        else
            unreadMessageCount = CallLogManager.getInstance(owner.getActivity()).getUnreadGroupMessageCount(groupId);
        if(unreadMessageCount > 0)
        {
            imsHistoryHolder.notification.setVisibility(View.VISIBLE);
            imsHistoryHolder.notification.setText(String.valueOf(unreadMessageCount));
        } else
        {
            imsHistoryHolder.notification.setVisibility(View.GONE);
        }
        // Fresh listeners are attached on each bind, because views are reused for other rows.
        imsHistoryHolder.content.setOnClickListener(new HistoryItemClickListener(this, id, groupId, number));
        imsHistoryHolder.selectBox.setOnCheckedChangeListener(new ItemCheckedChangeListener(this));
    }

    public final View newView(Context context, Cursor cursor, ViewGroup viewgroup)
    {
        // Inflated with no parent through the owner's layout inflater.
        View view = owner.getLayoutInflater(owner.savedArguments).inflate(R.layout.ims_history_items, null);
        ImsHistoryHolder imsHistoryHolder = new ImsHistoryHolder();
        imsHistoryHolder.header = (TextView)view.findViewById(R.id.pcl_header);
        imsHistoryHolder.selectBox = (CheckBox)view.findViewById(R.id.item_select);
        imsHistoryHolder.name = (TextView)view.findViewById(R.id.pcl_name);
        imsHistoryHolder.type = (ImageView)view.findViewById(R.id.pcl_type);
        imsHistoryHolder.number = (TextView)view.findViewById(R.id.pcl_number);
        imsHistoryHolder.time = (TextView)view.findViewById(R.id.pcl_time);
        imsHistoryHolder.contactImage = (ImageView)view.findViewById(R.id.contact_image);
        imsHistoryHolder.duration = (TextView)view.findViewById(R.id.pcl_duration);
        imsHistoryHolder.notification = (TextView)view.findViewById(R.id.notification);
        imsHistoryHolder.content = (LinearLayout)view.findViewById(R.id.pcl_content);
        imsHistoryHolder.headerLayout = (LinearLayout)view.findViewById(R.id.header);
        // The holder is kept as the tag so that bindView can find the child views without
        // searching again.
        view.setTag(imsHistoryHolder);
        return view;
    }

    public final boolean areAllItemsEnabled()
    {
        // Returning false makes the ListView ask about each position instead of treating every row
        // as enabled.
        return false;
    }
}
