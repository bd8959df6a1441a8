/*
 * Shows call-log history as a paged list, with an edit mode for deleting entries. onCreateView
 * inflates the layout and wires the delete button and select-all box. onActivityCreated must come
 * after it, building the handler, list and CallLogHistoryAdapter and posting
 * CallLogHistoryInitTask. onCreateLoader supplies a CallLogHistoryLoader, and onLoadFinished swaps
 * in each cursor, using cursorCount to decide whether more pages remain. Edit mode, selected ids
 * and scroll position are package fields that the adapter and helper classes can read and write.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.presence.CallLogManager;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

import java.util.ArrayList;

public final class CallLogHistoryFragment extends Fragment implements LoaderManager.LoaderCallbacks, View.OnClickListener {
	CallLogHistoryAdapter adapter;
	CheckBox selectAllBox;
	private LinearLayout selectAllHeader;
	ListView listView = null;
	Handler handler = null;
	/**
	 * Row index that, with topOffset, is passed to setSelectionFromTop after a load that added
	 * rows.
	 */
	int firstVisible = 0;
	int loadCount = 1;
	private final int pageSize = 50;
	/**
	 * Compared with lastCursorCount in onLoadFinished; an unchanged count means the last load
	 * brought nothing new.
	 */
	int cursorCount = 0;
	private int lastCursorCount = 0;
	int topOffset = 0;
	/**
	 * Becomes true once a load leaves the row count unchanged.
	 */
	boolean loadFinished = false;
	ArrayList selectedIds = null;
	/**
	 * Static, so it keeps the bundle from the most recent onCreateView or onActivityCreated of any
	 * instance.
	 */
	static Bundle savedState;
	private boolean pendingRefresh = false;
	Cursor cursor = null;
	boolean editMode = false;
	private ViewGroup rootView = null;

	/**
	 * Works only when the hosting activity's parent is a RootActivity; the cast fails otherwise.
	 */
	static void forwardToRoot(CallLogHistoryFragment fragment, String entry) {
		((RootActivity) fragment.getActivity().getParent()).handleCallLogEntry(entry);
	}

	/**
	 * Example: with cursorCount 100 and lastCursorCount 50, the scroll spot is restored,
	 * lastCursorCount becomes 100 and loadCount goes up by one. A repeat load at 100 sets
	 * loadFinished instead.
	 */
	@Override
	public final void onLoadFinished(Loader loader, Object data) {
		adapter.swapCursor((Cursor) data);
		if (cursorCount!=lastCursorCount)
		{
			listView.setSelectionFromTop(firstVisible, topOffset);
			lastCursorCount = cursorCount;
			loadCount++;
			loadFinished = false;
		}
		else 
			loadFinished = true;
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		savedState = savedInstanceState;
		rootView = (ViewGroup)inflater.inflate(R.layout.calllog_main, null);

		Button edit_action_take = (Button)rootView.findViewById(R.id.take_action);
		edit_action_take.setOnClickListener(this);

		selectAllHeader = (LinearLayout)rootView.findViewById(R.id.select_all_header);
		selectAllBox = (CheckBox)rootView.findViewById(R.id.edit_option_select_all);
		selectAllBox.setOnClickListener(new CallLogHistorySelectAllListener(this));
		selectedIds = new ArrayList();

		return rootView;
	}

	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		savedState = savedInstanceState;
		handler = new Handler();

		// rootView must already be set by onCreateView, or this lookup
		// fails.
		listView = (ListView)rootView.findViewById(R.id.list_call_logs);

		adapter = new CallLogHistoryAdapter(this);
		listView.setAdapter(adapter);

		registerForContextMenu(listView);

		// Posted rather than run at once, so it starts only after onActivityCreated has returned
		// with the list and adapter set up.
		handler.post(new CallLogHistoryInitTask(this));
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.context_menu_edit_options, menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.delete_item:
			// info.id is the CursorAdapter row id, taken from the _id column, so a single entry is
			// deleted. The item is reported as handled even when no menu info came with it.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			if (info != null) {
				CallLogManager.getInstance(getActivity()).deleteCallLogs(""+info.id);
			}
			handled = true;

			break;

		default:
			handled =  super.onContextItemSelected(item);
		}
		return handled;
	}


	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public final Loader onCreateLoader(int loaderId, Bundle args) {
		// Every loader id gets the same history loader.
		return new CallLogHistoryLoader(this, getActivity());
	}


	@Override
	public final void onLoaderReset(Loader loader) {
		// Clears the adapter's cursor so it no longer reads from the reset data.
		adapter.swapCursor(null);
	}


	@Override
	public final void onClick(View v) {
		switch(v.getId()) {
			case R.id.take_action: {
				// Builds a comma-separated id list such as 4,9,12; no selection gives an empty
				// string.
				String callLogIds ="";
				for (int i=0 ; i<selectedIds.size(); i++) {
					if (callLogIds.length()==0)
						callLogIds += selectedIds.get(i);
					else
						callLogIds +=","+selectedIds.get(i);
				}
				// A checked select-all box deletes every entry, and the joined ids are not used.
				if (selectAllBox.isChecked()) {
					CallLogManager.getInstance(getActivity()).deleteAllCallLogs();
				}
				else {
					CallLogManager.getInstance(getActivity()).deleteCallLogs(callLogIds);
				}
		
				selectAllHeader.setVisibility(View.GONE);
				selectAllBox.setChecked(false);
				adapter.notifyDataSetChanged();
				exitEditMode();
				break;
			}
		}
	}
	
	public void toggleEditMode() {
		if (!editMode) {
			// Edit mode starts only when the cursor has rows; notifyDataSetChanged rebinds the
			// rows to show their check boxes.
			if (cursor.getCount()!=0) {
			editMode = true;
			selectAllHeader.setVisibility(View.VISIBLE);
			selectAllBox.setChecked(false);
			FragmentActivity activity = getActivity();
			View delete = activity.findViewById(R.id.delete_call_log);
			delete.setBackgroundResource(android.R.drawable.ic_delete);

			adapter.notifyDataSetChanged();
			}
		}
		else {
			exitEditMode();
		}
	}
	
	public void exitEditMode() {
		
		
		// Does nothing when edit mode is already off, so page changes and onResume() can call it at any
		// time.
		if (editMode) {
		editMode = false;
		selectAllHeader.setVisibility(View.GONE);
		FragmentActivity activity = getActivity();
		View delete = activity.findViewById(R.id.delete_call_log);
		delete.setBackgroundResource(android.R.drawable.ic_menu_delete);
		
		adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		exitEditMode();
	}
	
	
}
