/*
 * Fills recycled contact rows from a phone-book cursor. newView inflates a row and keeps its views
 * in a RowHolder tag, and bindView fills them. bindView shows a letter header when the name's
 * first letter differs from the previous row's, marks app users found in the fragment's presence
 * map, and takes the photo from a per-adapter cache. Each bound row gets a click listener that
 * carries its name, id and position.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

import java.util.HashMap;

/**
 * Binds the alphabetical contact rows: a letter header where the first letter changes, the free
 * call icon for app users (in the presence map) while free calling is on, and the photo, cached
 * by lookup key and left out while the list flings.
 */
final class ContactsAdapter extends android.support.v4.widget.CursorAdapter {
	final ContactsFragment fragment;
	/**
	 * Photos are keyed by lookup key, and a null photo is stored too, so a contact without a
	 * picture is looked up only once.
	 */
	private final HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();

	ContactsAdapter(ContactsFragment fragment) {
		super(fragment.getActivity(), null, false);
		this.fragment = fragment;
	}

	/**
	 * Returns the upper-cased first letter of the display name, or an empty string for a null or
	 * empty name, so all such rows share one blank header.
	 */
	private static String letter(Cursor cursor) {
		String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
		return name == null || name.length() == 0 ? "" : name.substring(0, 1).toUpperCase();
	}

	@Override
	public final void bindView(View view, Context context, Cursor cursor) {
		RowHolder row = (RowHolder) view.getTag();
		int position = cursor.getPosition();
		String letter = letter(cursor);
		// The first row always gets a header because moveToPrevious fails there. For example,
		// "Anna" after "Adam" shows none, while "Ben" after "Anna" shows "B". The next line must
		// restore the position before this row's columns are read.
		boolean header = !cursor.moveToPrevious() || !letter(cursor).equals(letter);
		cursor.moveToPosition(position);
		row.headerView.setVisibility(header ? View.VISIBLE : View.GONE);
		row.headerView.setText(letter);

		String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
		String lookup = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
		long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
		row.nameView.setText(name);
		boolean appUser;
		synchronized (fragment.presenceById) {
			appUser = fragment.presenceById.containsKey(contactId);
		}
		row.callFreeIcon.setImageResource(SIPProvider.freeCallEnabled && appUser
				? R.drawable.ic_phonebook_inaani : R.drawable.ic_phonebook_transparent);

		if (!bitmapCache.containsKey(lookup)) {
			bitmapCache.put(lookup, ContactUtils.getPhotoByLookupKey(context, lookup));
		}
		Bitmap bitmap = bitmapCache.get(lookup);
		// While the list flings, the placeholder is shown even for a cached photo. The photo is
		// still fetched into the cache above, so it is ready on a later bind.
		if (fragment.scrollListener.getScrollState() != AbsListView.OnScrollListener.SCROLL_STATE_FLING && bitmap != null) {
			row.contactImage.setImageBitmap(bitmap);
		} else {
			row.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
		}
		view.setOnClickListener(new ContactRowClickListener(this, name, contactId, position));
	}

	@Override
	public final View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = fragment.getLayoutInflater(fragment.savedState).inflate(R.layout.phonebook_contact_row, null);
		v.setBackgroundResource(R.drawable.phonebook_list_background_activated);
		RowHolder row = new RowHolder();
		row.nameView = (TextView) v.findViewById(R.id.tvName);
		row.callFreeIcon = (ImageView) v.findViewById(R.id.callfree);
		row.contactImage = (ImageView) v.findViewById(R.id.contact_image);
		row.headerView = (TextView) v.findViewById(R.id.header);
		v.setTag(row);
		return v;
	}
}
