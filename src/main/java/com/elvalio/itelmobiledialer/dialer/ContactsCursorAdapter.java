/*
 * Binds rows of a contacts cursor to invite-list rows, each showing a name, a photo and a
 * checkbox. newView inflates a row and tags it with a ContactViewHolder, and bindView fills that
 * holder from the cursor's display_name, _id and photo_id columns. Checked rows are tracked by
 * contact id in selectedIds, which getSelectedIds hands out by reference, and a
 * ContactCheckListener built on this adapter is set on every checkbox. Photo loading reads the
 * activity's static scrollListener and appContext, so both must be set before any row is bound.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

final class ContactsCursorAdapter extends CursorAdapter {

    final InviteFriendsActivity activity;
    /**
     * bindView looks up a boxed Long id, so only Long entries ever match.
     */
    ArrayList selectedIds = null;


    /**
     * Starts with no cursor and with auto-requery off. A cursor is supplied later through
     * swapCursor.
     */
    public ContactsCursorAdapter(InviteFriendsActivity activity) {
        super(activity, null, false);
        this.activity = activity;
        selectedIds = new ArrayList<>();
    }

    /**
     * Returns the live list, not a copy, so later check changes show up for whoever holds it.
     */
    public final ArrayList getSelectedIds() {
        return selectedIds;
    }

    // True when the current row's name starts with a different letter than the previous row's
    private static boolean isNewSection(Cursor cursor) {
        boolean newSection = false;
        String previousString;


        // The cursor is moved back one row to read the previous name and then returned to index,
        // because the caller expects the cursor to stay on the row being bound.
        final int index = cursor.getPosition();

        String thisString = cursor.getString(cursor.getColumnIndex("display_name"));
        // On the first row, moveToPosition(-1) returns false, so previousString is empty and the
        // row always starts a section.
        if (cursor.moveToPosition(index-1)) {
            previousString = cursor.getString(cursor.getColumnIndex("display_name"));
        }
        else {
            previousString = "";
        }
        cursor.moveToPosition(index);

        // First letters are compared without regard to case. For example, "alice" after "Adam"
        // gives A and A, so no new section, while "Bob" after "Adam" starts one.
        if (previousString.equalsIgnoreCase("")) {
            newSection = true;
        }
        else if (!(
            thisString.toUpperCase(Locale.ENGLISH).substring(0, 1)
            .equalsIgnoreCase(
                previousString.toUpperCase().substring(0, 1)))){
                newSection = true;
            }

        return newSection;
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {

            if (cursor != null) {

                boolean newSection = isNewSection(cursor);

                // The holder was attached in newView. Recycled rows reuse it, so every field shown
                // is reset here.
                ContactViewHolder holder = (ContactViewHolder) view.getTag();

                holder.newSection = newSection;


                String name = cursor.getString(cursor.getColumnIndex("display_name"));
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                String photoId = cursor.getString(cursor.getColumnIndex("photo_id"));

                holder.contactId = id;
                holder.nameView.setText(name);

                if (selectedIds.contains(id)) {
                    // Both branches are needed. Otherwise a recycled row would keep the check
                    // state of the contact it showed before.
                    holder.inviteBox.setChecked(true);
                }
                else {
                    holder.inviteBox.setChecked(false);
                }

                holder.inviteBox.setOnCheckedChangeListener(new ContactCheckListener(this));

                // Photos are not loaded while the list is flinging
                if (InviteFriendsActivity.scrollListener.getScrollState() != AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    if (photoId != null) {

                        // The photo is opened through the contact URI built from _id. photo_id
                        // only decides whether to try.
                        Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
                        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(
                            InviteFriendsActivity.appContext.getContentResolver(),
                            person);
                        Bitmap bm = BitmapFactory.decodeStream(input);
                        // The stream can be null when the contact has no photo, so it is closed
                        // only when one was opened.
                        if (input != null) {
                            try {
                                input.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        holder.contactImage.setImageBitmap(bm);
                    }
                    else {
                        holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
                    }
                }
                else {
                    // During a fling every bound row gets the placeholder, so no photo streams are
                    // opened or decoded while scrolling fast.
                    holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
                }
            }
    }

    /**
     * Returning false makes ListView ask isEnabled for each position instead of assuming that
     * every row is enabled.
     */
    @Override
    public final boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Inflates a row and attaches its holder. bindView fills in the data afterwards.
     */
    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup parent) {

        ContactViewHolder holder;
        View view = activity.getLayoutInflater().inflate(R.layout.invite_friends_row, null);

        holder = new ContactViewHolder();
        holder.nameView = (TextView) view.findViewById(R.id.tvName);
        holder.inviteBox = (CheckBox) view.findViewById(R.id.invite);
        holder.contactImage = (ImageView) view.findViewById(R.id.contact_image);
        holder.rowView = view;

        // This uses the cursor's current position. bindView computes it again for the row it
        // actually binds.
        boolean newSection = isNewSection(cursor);

        holder.newSection = newSection;

        view.setTag(holder);

        return view;
    }
}
