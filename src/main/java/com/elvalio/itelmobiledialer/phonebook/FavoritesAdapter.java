/*
 * Binds rows of the favorites cursor supplied by FavoritesFragment, showing each contact's name, a
 * free-call icon, a photo and a click handler. newView inflates a row once and keeps its child
 * views in a RowHolder tag, and bindView refills that holder for each cursor position. Photos are
 * looked up by lookup key and cached for the adapter's lifetime.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.presence.CallLogManager;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

import java.util.HashMap;

final class FavoritesAdapter extends android.support.v4.widget.CursorAdapter {
    final FavoritesFragment owner;
	/**
	 * Maps a lookup key to its photo. A null result is stored as well, so contacts without a photo
	 * are not queried again. Entries are never removed.
	 */
	private HashMap bitmapCache=null;

	public FavoritesAdapter(FavoritesFragment owner)
    {
        // Starts with no cursor until FavoritesFragment swaps one in; the true flag asks
        // CursorAdapter to requery automatically.
        super(owner.getActivity(), null, true);
        this.owner = owner;
        bitmapCache=new HashMap();
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor)
    {
        RowHolder row=(RowHolder)view.getTag();
        String name=cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        String lookup=cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
        long contactId=cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
        row.nameView.setText(name);
        
        // The free-call icon is shown only when free calling is enabled and the call log manager
        // marks this lookup key as a free-call contact.
        if(SIPProvider.freeCallEnabled&&CallLogManager.getInstance(FavoritesFragment.appContext).isFreeCallContact(lookup)){
        	row.callFreeIcon.setImageResource(R.drawable.ic_phonebook_inaani);
        }
        else{
        	row.callFreeIcon.setImageResource(R.drawable.ic_phonebook_transparent);
        }
        
        Bitmap bitmap;
        // containsKey rather than a null check, so cached null photos count as hits.
        if(!bitmapCache.containsKey(lookup)){
        	bitmap=ContactUtils.getPhotoByLookupKey(owner.getActivity(), lookup);
        	bitmapCache.put(lookup, bitmap);
        }
        else{
        	bitmap=(Bitmap) bitmapCache.get(lookup);
        }
         
        // no photos while the list is flinging
        if(owner.scrollListener.getScrollState()!=AbsListView.OnScrollListener.SCROLL_STATE_FLING&&bitmap!=null){
        	row.contactImage.setImageBitmap(bitmap);
        }
        else{
        	row.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
        }
        int position=cursor.getPosition();
        // A new listener is attached on each bind, capturing this row's name, id and cursor
        // position.
        view.setOnClickListener(new RowClickListener(this, name, contactId, position));
    }

    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        final LayoutInflater inflater=owner.getLayoutInflater(owner.savedState);
        View v=inflater.inflate(R.layout.phonebook_contact_row, null);
        // API 11 and above use the activated-state background, which can show single-choice
        // selection.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
        	v.setBackgroundResource(R.drawable.phonebook_list_background_activated);
        }else{
        	v.setBackgroundResource(R.drawable.phonebook_list_background);
        }        
        RowHolder row=new RowHolder();
        row.nameView=(TextView)v.findViewById(R.id.tvName);
        row.callFreeIcon=(ImageView)v.findViewById(R.id.callfree);
        row.contactImage=(ImageView)v.findViewById(R.id.contact_image);
        View header=v.findViewById(R.id.header);
        // The shared row layout has a header view, which this adapter hides on every row.
        header.setVisibility(View.GONE);        
        v.setTag(row);
        return v;
    }
}
