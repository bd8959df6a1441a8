/*
 * Shows the favorites list from a FavoritesLoader in a ListView, using FavoritesAdapter.
 * onCreateView builds the adapter and scroll listener, and onCreate starts the loader, whose
 * cursor is swapped into the adapter. When the details pane R.id.showdetails_fragment exists, the
 * list uses single choice and the checked row is saved under "selectedItem" and restored when the
 * next cursor arrives. The host activity and parent fragment must implement the selection and
 * click listener interfaces, or attach and start throw ClassCastException.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.util.ScrollStateListener;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

public final class FavoritesFragment extends Fragment implements LoaderManager.LoaderCallbacks{
	private ViewGroup rootView=null;
	Bundle savedState=null;
	private FavoritesAdapter adapter=null;
	OnContactClickedListener clickListener;
	OnContactSelectedListener selectedListener;
	/**
	 * Static and overwritten by each onCreateView; FavoritesAdapter reads it to get the call log
	 * manager.
	 */
	static Context appContext=null;
	ListView favoritesList=null;
    /**
     * FavoritesAdapter reads this listener's state to show placeholder images while the list is
     * flinging.
     */
    ScrollStateListener scrollListener;

	@Override
    public final void onLoadFinished(Loader loader, Object payLoad) {
		Cursor cursor=(Cursor)payLoad;
		adapter.swapCursor(cursor);		
		// The restore happens only in two-pane mode, only on a cursor still before its first row,
		// and only when nothing is checked yet.
		if(getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment)!=null){
			if(cursor.isBeforeFirst()){
				if(favoritesList.getCheckedItemPosition()==android.widget.ListView.INVALID_POSITION){
					// A missing key makes getInt return 0, which checks the first row.
					if(savedState!=null)
					favoritesList.setItemChecked(savedState.getInt("selectedItem"), true);
				}
				Log.d("Alex", "Favourite fragment "+favoritesList.getCheckedItemPosition());
			}
		}
	}

	@Override
    public final void onLoaderReset(Loader loader) {
		// Releases the cursor from the adapter without closing the view.
		adapter.swapCursor(null);
		
	}

	@Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		appContext = inflater.getContext().getApplicationContext();
		rootView=(ViewGroup)inflater.inflate(R.layout.phonebook_show_favorite, container, false);
		
		favoritesList=(ListView)rootView.findViewById(R.id.favorite);
		
		// The adapter is created here, so it exists before a loader result is swapped into it.
		adapter=new FavoritesAdapter(this);
		// The listener is built around the adapter and installed before the adapter is set on the
		// list.
		scrollListener = new ScrollStateListener(adapter);
		favoritesList.setOnScrollListener(scrollListener);
		favoritesList.setAdapter(adapter);
		return rootView;
	}

	@Override
    public final void onCreate(Bundle instance) {
		super.onCreate(instance);
		// Kept for the checked-row restore in onLoadFinished and for the adapter's layout
		// inflater.
		savedState=instance;
		
		Log.d("ShowFavoriteFragment", "In method onCreate");
		// onCreateLoader ignores the id and always returns a FavoritesLoader.
		getLoaderManager().initLoader(0, null, this);
	}
	

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }
    

	@Override
    public final void onStart() {
    	super.onStart();
    	
    	if(getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment)!=null){
    		// Single choice is enabled only when the details pane exists.
    		favoritesList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    	}
        
        try{
            // Casting a null parent fragment succeeds and leaves clickListener null.
            clickListener= (OnContactClickedListener)getParentFragment();
        }
        catch(ClassCastException e){
            throw new ClassCastException(getParentFragment().toString()+" must implement OnContactClickedListener");
        }
        
     
		
	}
	
		
	

	 @Override
     public final void onResume() {
    	super.onResume();
     	Log.d("ShowFavoriteFragment", "In method onResume");
     }

	 @Override 
	 public final void onPause() {
		super.onPause();
		Log.d("ShowFavoriteFragment", "In method onPause");
	 }


	@Override
	public final Loader onCreateLoader(int loaderId, Bundle args) {
		return new FavoritesLoader(this, getActivity());
	}

	@Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	
	@Override
	public final void onAttach(Activity activity) {

		super.onAttach(activity);
		
		try{
			// The host activity must implement OnContactSelectedListener; otherwise the error is
			// rethrown with the activity named.
			selectedListener= (OnContactSelectedListener)activity;
		}
		catch(ClassCastException e){
			throw new ClassCastException(activity.toString()+" must implement OnContactSelectedListener");
		}
		
		
	}
	
	@Override
    public final void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
        if(getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment)!=null){    		
        	// Saved only in two-pane mode; it may be INVALID_POSITION when no row is checked.
        	outState.putInt("selectedItem", favoritesList.getCheckedItemPosition());
    	}
    	
    }
    
    public final void clearSelection(){
    	// Unchecks the currently checked row.
    	int position=favoritesList.getCheckedItemPosition();
    	favoritesList.setItemChecked(position, false);
    }
}
