/*
 * Shows the device's contacts that have a phone number as a searchable list, with a side letter
 * index and presence data for each contact. onCreate starts two loaders on this fragment: a
 * CursorLoader for contacts, filtered by the search text, and a ContactsLoader whose rows fill
 * presenceById. onActivityCreated then wires the adapter, search field, add button and side index.
 * onLoadFinished feeds the contacts cursor to the adapter and builds sectionIndex from it, which
 * scrollToSection later maps side-index touches onto. In two-pane layouts, where
 * R.id.showdetails_fragment exists, the checked row is saved in onSaveInstanceState and restored
 * when the next cursor arrives.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.customview.CustomLinearLayout;
import com.elvalio.itelmobiledialer.data.PresenceInfo;
import com.elvalio.itelmobiledialer.util.ScrollStateListener;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

import java.util.ArrayList;
import java.util.HashMap;

public final class ContactsFragment extends ListFragment implements LoaderManager.LoaderCallbacks {

	/**
	 * Static, so it is shared by every instance and each onCreateView overwrites it; the gesture
	 * detectors are built from it.
	 */
	static Context appContext=null;
	OnContactClickedListener clickListener;
	OnContactSelectedListener selectedListener;

	private View rootView=null;
	private String[] projection;
	ContactsAdapter adapter;
	ListView contactList=null;
	TextView scrollText=null;
	CustomLinearLayout sideIndex=null;
	/**
	 * Static touch coordinates for the side index; scrollToSection reads sideIndexTouchY as an
	 * offset from the top of sideIndex.
	 */
	static float sideIndexTouchX;
	static float sideIndexTouchY;
	static float sideIndexStartY;
	static float sideIndexEndY;
	private RelativeLayout mainWindow=null;
	private ViewTreeObserver treeObserver=null;
	EditText searchText=null;
	private ImageButton addContactButton=null;
	String searchQuery;
	View placeholderView;
	/**
	 * Static, so the shown/hidden state is shared across instances; setListShown acts only when
	 * the requested state differs from it.
	 */
	private static boolean listShown=false;
	private Handler handler=null;
	
	/**
	 * Each element is an Object[] where element 0 is the section name and element 1 is the list
	 * position of that section's first row, read through toString().
	 */
	private ArrayList sectionIndex=null;
	/**
	 * Saved and restored under the key "fisrtLoad", not "firstLoad".
	 */
	private boolean firstLoad=true;
	ScrollStateListener scrollListener;
	private static final int LOADER_ID_CONTACTS=0;
	private static final int LOADER_ID_PRESENCE=1;
	/**
	 * Public static flag that onActivityCreated, onResume and onLoadFinished each set to true.
	 */
	public static boolean contactsReady=true;
	Bundle savedState;
	GestureDetector gestureDetector;
	

	@Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        // Uses the application context, so the stored static reference does not hold on to the
        // activity.
        appContext = inflater.getContext().getApplicationContext();
		rootView=inflater.inflate(R.layout.phonebook_contacts, container, false);
		return rootView;
	}

	@Override
    public final void onActivityCreated(Bundle savedInstance) {
		super.onActivityCreated(savedInstance);
		savedState=savedInstance;
		// The adapter must exist before onLoadFinished runs, because that method swaps each new
		// cursor into it.
		adapter=new ContactsAdapter(this);
		setListAdapter(adapter);
		contactsReady=true;
		handler=new Handler();
		mainWindow=(RelativeLayout)rootView.findViewById(R.id.main_window);
		
		searchText=(EditText) rootView.findViewById(R.id.searchText);		
		searchText.addTextChangedListener(new SearchTextWatcher(this));
		
		
		addContactButton = (ImageButton) rootView.findViewById(R.id.add_contact);
		// Gives initial focus to the add button rather than the search field.
		addContactButton.requestFocus();
		addContactButton.setOnClickListener(new AddContactClickListener(this));		
		
		scrollText=(TextView) rootView.findViewById(R.id.scroll_text);		
		scrollText.setVisibility(View.INVISIBLE);		
		treeObserver=mainWindow.getViewTreeObserver();		
		treeObserver.addOnPreDrawListener(new PreDrawListener(this));		
		contactList=(ListView)rootView.findViewById(android.R.id.list);
		// The scroll listener is built around the adapter and kept in scrollListener so other code
		// can read the current scroll state.
		scrollListener = new ScrollStateListener(adapter);
		contactList.setOnScrollListener(scrollListener);
		sideIndex=(CustomLinearLayout)rootView.findViewById(R.id.side_index);
		gestureDetector=new GestureDetector(appContext, new SideIndexGestureListener(this));
		sideIndex.setOnTouchListener(new SideIndexTouchListener(this));
		new GestureDetector(appContext, new ContactsGestureListener(this));
	}

	@Override
    public final void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		savedState=savedInstance;
		if(savedState!=null){
			// This key spelling must match the one written in onSaveInstanceState(); renaming only one side breaks
			// the restore.
			firstLoad=savedState.getBoolean("fisrtLoad");
		}
	
		// presenceById is created between the two initLoader calls so the presence loader's
		// callbacks always find a map to fill or clear.
		getLoaderManager().initLoader(LOADER_ID_CONTACTS, null, this);
		presenceById=new HashMap<Long, PresenceInfo>();	
		getLoaderManager().initLoader(LOADER_ID_PRESENCE, null, this);
		
	}
	

	@Override
    public final void onResume() {
		super.onResume();
		
		contactsReady=true;
	
		// Moves focus to the main window, then hides any soft keyboard left open by the search
		// field.
		mainWindow.requestFocus();
		scrollText.setVisibility(View.INVISIBLE);
		hideKeyboard();
	}
	@Override
    public final void onPause() {
		super.onPause();
		
		scrollText.setVisibility(View.INVISIBLE);
		hideKeyboard();
	}

	/**
	 * Maps a presence row's _id, widened to long, to its PresenceInfo; writes in onLoadFinished
	 * hold its lock.
	 */
	HashMap<Long, PresenceInfo> presenceById=null;

	@Override
	public final Loader onCreateLoader(int loaderId, Bundle args) {		
		Loader loader=null;		
    	if(loaderId==LOADER_ID_CONTACTS){
    		projection=new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.PHOTO_ID};
            
            Uri contentUri=null;
            // initLoader calls this from onCreate, before onActivityCreated has set searchText, so
            // the first query has a null searchQuery and loads every contact.
            if(searchText!=null){
        		searchQuery=searchText.getText().toString();
        	}    		
            if(searchQuery==null||searchQuery.equals("")){
            	contentUri = ContactsContract.Contacts.CONTENT_URI;
            } else{
            	// The query is URI-encoded before it is appended, so "Al B" becomes the path
            	// segment "Al%20B".
            	contentUri=Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(searchQuery));
            }
            		
            // The selection keeps rows whose display name is not null and not empty and that have
            // a phone number, sorted by display name under localized collation; projection[1] is
            // DISPLAY_NAME.
            loader= new CursorLoader(getActivity(),
        	contentUri, projection, "((" + 
            ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL) AND (" + 
            ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1) AND (" + 
            		projection[1] + " != '' ))", null,
                    ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
           
    	}
    	else{
    		// Every id other than LOADER_ID_CONTACTS gets the presence loader, whose rows carry
    		// _id, number, presencestate and presencenote.
    		loader=new ContactsLoader(this, getActivity());
    	}
		return loader;
	}

	@Override
	public final void onLoadFinished(Loader loader, Object payLoad) {
	    Cursor cursor=(Cursor)payLoad;
		if(loader.getId()==LOADER_ID_CONTACTS){			
			
			adapter.swapCursor(cursor);
			// The checked-row restore happens only in the two-pane layout, and only while the new
			// cursor is still before its first row.
			if(getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment)!=null){
				if(cursor.isBeforeFirst()){				
					if(firstLoad){
						firstLoad=false;
					}
					if(contactList.getCheckedItemPosition()==android.widget.ListView.INVALID_POSITION){
						// If "selectedItem" was never saved, getInt returns 0 and the first row
						// gets checked.
						if(savedState!=null)
						contactList.setItemChecked(savedState.getInt("selectedItem"), true);
					}
				}
			}
			contactsReady=true;
			if(cursor!=null){
				// Sections come from the DISPLAY_NAME column; sideIndex receives the same list
				// that scrollToSection indexes into.
				sectionIndex=CustomLinearLayout.buildSectionIndex(cursor, ContactsContract.Contacts.DISPLAY_NAME);
	            sideIndex.setContents(sectionIndex);
				scrollText.setVisibility(View.GONE);
			}
		}else{
			if(cursor!=null){
				// Every presence row is put by id. A repeated id overwrites the earlier entry, and
				// entries whose ids have disappeared stay in the map, since it is cleared only in
				// onLoaderReset.
				if (cursor.moveToFirst()){
					do{
						PresenceInfo presenceInfo=new PresenceInfo();
						presenceInfo.id=cursor.getInt(cursor.getColumnIndex("_id"));
						presenceInfo.number=cursor.getString(cursor.getColumnIndex("number"));
						presenceInfo.presenceState=cursor.getInt(cursor.getColumnIndex("presencestate"));
						presenceInfo.presenceNote=cursor.getString(cursor.getColumnIndex("presencenote"));
						
						synchronized (presenceById) {
							presenceById.put((long)presenceInfo.id, presenceInfo);	
						}
					}
					while(cursor.moveToNext());
				}
				// The rows show the app users' mark anew.
				adapter.notifyDataSetChanged();
			}
		}	
		
	}

	@Override
    public final void onLoaderReset(Loader loader) {
        // On reset, the contacts loader releases its cursor from the adapter and the presence
        // loader empties the map.
        if(loader.getId()==LOADER_ID_CONTACTS){
        	adapter.swapCursor(null);
        }
        else{
        	presenceById.clear();
        }
    
	}
	
	
	

	/**
	 * Divides the side index height into equal slices, one per section. With a height of 520 and
	 * 26 sections each slice is 20, so touch Y 95 gives 4, Y 600 gives 30 clamped to 25, and Y -25
	 * gives -1 clamped to 0.
	 */
	public final void scrollToSection(){
        if(sectionIndex!=null&&sectionIndex.size()>0){
        	double sectionHeight=(double)sideIndex.getHeight()/sectionIndex.size();
			int itemPosition=(int) (sideIndexTouchY/sectionHeight);				
			if(itemPosition>=sectionIndex.size()){
				itemPosition=sectionIndex.size()-1;
				Log.d("itemPosition converted", String.valueOf(itemPosition));
			}
			if(itemPosition<0){
				itemPosition=0;
				Log.d("itemPosition converted", String.valueOf(0));
			}
			Log.d("Index Item Position", String.valueOf(itemPosition));
			Object[] firstOccurenceOfSection=(Object[])sectionIndex.get(itemPosition);		
			String sectionName=(String)firstOccurenceOfSection[0];
			scrollText.setVisibility(View.VISIBLE);
			// The runnable is posted to the handler created in onActivityCreated, so it runs on
			// that thread after this method returns.
			handler.post(new ScrollToSectionRunnable(this, sectionName));
			// A negative stored position selects row 0 instead.
			int listPosition=Integer.parseInt(firstOccurenceOfSection[1].toString());
			if (listPosition>=0){
				getListView().setSelection(listPosition);
			}
			else getListView().setSelection(0);
			
		}
      }
    
   
	@Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	
    
    /**
     * Cross-fades the placeholder and the list when animate is true; with either flag, the final
     * visibilities are set directly. Repeating the current state does nothing.
     */
    private void setListShown(boolean shown, boolean animate) {
        if (listShown != shown) {
            listShown = shown;

            if (shown) {
                if (animate) {
                	placeholderView.startAnimation(AnimationUtils.loadAnimation(
                            getActivity(), android.R.anim.fade_out));
                	contactList.startAnimation(
                            AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
                }
               
               
            	placeholderView.setVisibility(View.GONE);
            	contactList.setVisibility(View.VISIBLE);                
            } else {
                if (animate) {
                	placeholderView.startAnimation(
                            AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
                	contactList.startAnimation(
                            AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
                }
                contactList.setVisibility(View.INVISIBLE);
                placeholderView.setVisibility(View.VISIBLE);
            }
        }
    }
    
   


	/**
	 * Both public overrides route to the private method, one with animation and one without.
	 */
	@Override
    public final void setListShown(boolean show){
        setListShown(show, true);
    }
 
    @Override
    public final void setListShownNoAnimation(boolean shown) {
        setListShown(shown, false);
    }

    /**
     * Uses the search field's window token, so searchText must already be set.
     */
    private void hideKeyboard() {   
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
        inputManager.hideSoftInputFromWindow(searchText.getWindowToken(), 0);	    	
    }
	    
    /**
     * The host activity must implement OnContactSelectedListener; otherwise the cast failure is
     * rethrown with a message naming the activity.
     */
    @Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try{
			selectedListener= (OnContactSelectedListener)activity;
		}
		catch(ClassCastException e){
			throw new ClassCastException(activity.toString()+" must implement OnContactSelectedListener");
		}
		
	}
    
   
    
    
   

    @Override
    public final void onStart() {
    	super.onStart();
    	
    	// Single-choice mode is turned on only when the details pane exists, which is the same
    	// check used for saving and restoring the checked row.
    	if(getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment)!=null){
    		contactList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    	}
        
        try{
            // The parent fragment must implement OnContactClickedListener; a null parent casts
            // without error and leaves clickListener null.
            clickListener= (OnContactClickedListener)getParentFragment();
        }
        catch(ClassCastException e){
            throw new ClassCastException(getParentFragment().toString()+" must implement OnContactClickedListener");
        }
        
     
		
	}
    
    
    @Override
    public final void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putBoolean("fisrtLoad", firstLoad);
        if(getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment)!=null){    		
        	// The value saved here can be INVALID_POSITION when no row is checked.
        	outState.putInt("selectedItem", contactList.getCheckedItemPosition());
    	}
    	
    	
    }
    
    /**
     * Unchecks whichever row is currently checked.
     */
    public final void clearSelection(){
    	int position=contactList.getCheckedItemPosition();
    	contactList.setItemChecked(position, false);
    }
 

    
}
