/*
 * Binds group-member rows from a cursor for GroupMembersFragment. newView inflates a row and
 * stores its child views in a ViewHolder tag. bindView reads the number, name, presence state and
 * presence note, then sets the label, the presence icon, the picture and which buttons are
 * visible. It also attaches click listeners that carry the row's number. The adapter starts with
 * no cursor; the fragment swaps in the loader's cursor. bindView reads the fragment's imageLoader
 * and groupActive flag and the shared highlightedNumbers set.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.TextFormatter;
import com.elvalio.itelmobiledialer.video.VideoCallSupport;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

final class MembersAdapter extends android.support.v4.widget.CursorAdapter {
    final GroupMembersFragment fragment;

    public MembersAdapter(GroupMembersFragment groupMembersFragment) {
        // Starts with a null cursor and autoRequery false; data arrives only through the
        // fragment's swapCursor calls.
        super(groupMembersFragment.getActivity(), null, false);
        this.fragment = groupMembersFragment;
    }

    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        // Passing the parent with attach false gives the row the list's layout parameters, while
        // the ListView attaches it.
        View view = LayoutInflater.from(this.fragment.getActivity()).inflate(R.layout.ims_group_members_options_row, viewGroup, false);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.contactName = (TextView)view.findViewById(R.id.textViewContactName);
        viewHolder.state = (ImageView)view.findViewById(R.id.state);
        viewHolder.contactStatus = (TextView)view.findViewById(R.id.textViewContactStatus);
        viewHolder.contactImage = (ImageView)view.findViewById(R.id.imageViewContactImage);
        viewHolder.callButton = (ImageButton)view.findViewById(R.id.imageButtonCall);
        viewHolder.videoCallButton = (ImageButton)view.findViewById(R.id.imageButtonVideoCall);
        viewHolder.addToContactButton = (ImageButton)view.findViewById(R.id.imageButtonAddToContact);
        viewHolder.removeButton = (ImageButton)view.findViewById(R.id.imageButtonRemove);
        // Recycled rows arrive at bindView with this tag, so the child lookups happen only once
        // per row view.
        view.setTag(viewHolder);
        return view;
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        ViewHolder viewHolder = (ViewHolder)view.getTag();
        // The cursor must contain the columns "number", "name", "presencestate" and
        // "presencenote"; getColumnIndex gives -1 for a missing column.
        String number = cursor.getString(cursor.getColumnIndex("number"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        int presenceState = cursor.getInt(cursor.getColumnIndex("presencestate"));
        String presenceNote = cursor.getString(cursor.getColumnIndex("presencenote"));
        // A null or empty name, or a name equal to the number, means no saved contact. The number
        // is shown and the add-to-contacts button is made visible.
        if (name == null || name.equals("") || name.equals(number)) {
            viewHolder.contactName.setText(number);
            viewHolder.addToContactButton.setVisibility(View.VISIBLE);
        } else {
            viewHolder.contactName.setText(name);
            viewHolder.addToContactButton.setVisibility(View.GONE);
        }
        viewHolder.contactStatus.setText(TextFormatter.formatText(context, presenceNote));
        // The mapping is 1 online, 3 away, 2 busy; any other value, such as 0 or 4, shows the
        // offline icon.
        if (presenceState == 1) {
            viewHolder.state.setImageResource(android.R.drawable.presence_online);
        } else if (presenceState == 3) {
            viewHolder.state.setImageResource(android.R.drawable.presence_away);
        } else if (presenceState == 2) {
            viewHolder.state.setImageResource(android.R.drawable.presence_busy);
        } else {
            viewHolder.state.setImageResource(android.R.drawable.presence_offline);
        }
        // a highlighted number gets its picture reloaded once
        if (GroupMembersFragment.highlightedNumbers.contains(number)) {
            // The third argument is true only in this branch. After the removal, later binds of
            // the same number pass false.
            this.fragment.imageLoader.loadImage(number, viewHolder.contactImage, true);
            GroupMembersFragment.highlightedNumbers.remove(number);
        } else {
            this.fragment.imageLoader.loadImage(number, viewHolder.contactImage, false);
        }
        // The video button needs both device support and the VIDEO flag reported by SIPProvider.
        if (VideoCallSupport.isSupported() && SIPProvider.getStunInfo().VIDEO) {
            viewHolder.videoCallButton.setVisibility(View.VISIBLE);
        } else {
            viewHolder.videoCallButton.setVisibility(View.GONE);
        }
        // Visibility is first set from the row count, and groupActive can then only hide the
        // button. For example, 3 rows with an inactive group give GONE, and 1 row always gives
        // GONE.
        if (cursor.getCount() == 1) {
            viewHolder.removeButton.setVisibility(View.GONE);
        } else {
            viewHolder.removeButton.setVisibility(View.VISIBLE);
        }
        // New listeners are attached on each bind because a recycled row must act on its current
        // number, not the one it showed before.
        viewHolder.callButton.setOnClickListener(new CallClickListener(this, number));
        viewHolder.videoCallButton.setOnClickListener(new VideoCallClickListener(this, number));
        viewHolder.addToContactButton.setOnClickListener(new AddContactClickListener(this, number));
        if (!this.fragment.groupActive) {
            viewHolder.removeButton.setVisibility(View.GONE);
        }
        viewHolder.removeButton.setOnClickListener(new RemoveClickListener(this, number));
    }
}
