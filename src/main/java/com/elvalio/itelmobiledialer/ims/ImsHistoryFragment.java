/*
 * Fragment that lists message history from a loader-backed cursor, with a search box and a
 * selection mode for deleting entries. The constructor creates the broadcast receiver that
 * onCreate registers and onDestroy unregisters. onCreateView builds the header views and selection
 * lists; onActivityCreated, which runs later, attaches the adapter and scroll listener. The host's
 * delete button calls toggleSelectionMode, and take_action deletes the chosen entries through
 * CallLogManager and leaves the mode.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.presence.CallLogManager;
import com.elvalio.itelmobiledialer.util.ScrollStateListener;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

import java.util.ArrayList;
import java.util.HashMap;

public final class ImsHistoryFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

	private ViewGroup rootView = null;
	ListView historyList;
	private LinearLayout selectAllHeader;
	ArrayList selectedNumbers, selectedIds;
	CheckBox selectAllCheckBox;

	private Handler handler = null;

	Bundle savedState = null;
	int savedFirstVisible = 0;
	/**
	 * pageNumber starts at 1 and rises by one after each load that changes rowCount.
	 * savedFirstVisible and savedOffset are the list position and pixel offset restored after such
	 * a load.
	 */
	int pageNumber = 1;
	final int pageSize = 50;
	int rowCount = 0, savedOffset = 0;
	private int previousRowCount = 0;
	CursorAdapter historyAdapter;
	/**
	 * Set true when a finished load leaves rowCount unchanged.
	 */
	boolean exhausted = false;
	private ScrollStateListener scrollListener;
	private boolean loading = false;
	private BroadcastReceiver messageReceiver;
	Cursor cursor = null;
	boolean selectionMode = false;
	EditText searchText;
	HashMap phoneNameMap, phoneIdMap;
	String filterText;

	/**
	 * Starts the people picker from the fragment with request 1001, so the result comes back to
	 * this fragment's onActivityResult.
	 */
	static void openPeopleSelection(ImsHistoryFragment fragment) {
		Intent intent = new Intent(fragment.getActivity(), IMSPeopleSelectionActivity.class);
		intent.putExtra("showgroupname", true);
		fragment.startActivityForResult(intent, 1001);
	}

	@Override
	public final void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The cursor parameter shadows the field, and the field is left unchanged here.
		historyAdapter.swapCursor(cursor);
		// For example, previousRowCount 50 and rowCount 100 restore the scroll position, set
		// previousRowCount to 100 and advance pageNumber. A later load still at 100 marks the data
		// exhausted instead.
		if (rowCount != previousRowCount) {
			historyList.setSelectionFromTop(savedFirstVisible, savedOffset);
			previousRowCount = rowCount;
			pageNumber++;
			exhausted = false;
		} else {
			// I've reached the end of dataset
			exhausted = true;
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only the header views are found here; the list and adapter are set up in
		// onActivityCreated, which runs after this method.
		rootView = (ViewGroup) inflater.inflate(R.layout.ims_history_layout, null);
		searchText = (EditText) rootView.findViewById(R.id.searchText);
		searchText.addTextChangedListener(new SearchTextWatcher(this));
		ImageButton createNewGroupIm = (ImageButton) rootView.findViewById(R.id.create_group_button);
		createNewGroupIm.setOnClickListener(new CreateGroupClickListener(this));
		((Button) rootView.findViewById(R.id.take_action)).setOnClickListener(this);
		selectAllHeader = (LinearLayout) rootView.findViewById(R.id.select_all_header);
		selectAllCheckBox = (CheckBox) rootView.findViewById(R.id.edit_option_select_all);
		selectedNumbers = new ArrayList();
		selectedIds = new ArrayList();
		return rootView;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		savedState = savedInstanceState;
		// Loader id 0 with this fragment as callbacks; onCreateLoader supplies an
		// ImsHistoryLoader.
		getLoaderManager().initLoader(0, null, this);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceiver, new IntentFilter("com.elvalio.itelmobiledialer.messageintent"));
	}
	
	public ImsHistoryFragment() {
		// The receiver is created here so it exists before onCreate registers it for the message
		// intent action.
		messageReceiver = new HistoryMessageReceiver(this);
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		handler = new Handler();
		historyList = (ListView) rootView.findViewById(R.id.ims_history);
		historyAdapter = new MessageHistoryAdapter(this);
		scrollListener = new ScrollStateListener(historyAdapter);
		historyList.setOnScrollListener(scrollListener);
		historyList.setAdapter(historyAdapter);
		selectAllCheckBox.setOnClickListener(new SelectAllClickListener(this));
	}

	@Override
	public final void onResume() {
		super.onResume();
		// Each resume leaves any selection mode and hides the keyboard, so the list returns to
		// plain rows.
		exitSelectionMode();
		hideKeyboard();
	}

	@Override
	public final void onPause() {
		super.onPause();
		hideKeyboard();
	}

	@Override
	public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new ImsHistoryLoader(this, getActivity());
	}

	@Override
	public final void onLoaderReset(Loader<Cursor> loader) {
		// Dropping the cursor on reset stops the adapter from reading a cursor the loader has
		// released.
		historyAdapter.swapCursor(null);
	}

	private void hideKeyboard() {
		InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);

		mgr.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Unlike the activity's handler, this branch always builds a group message, even for one
		// selected number.
		if (requestCode == 1001) {
			if (resultCode == Activity.RESULT_OK) {
				ArrayList selectedNumbers = data.getStringArrayListExtra("selectednumbers");
				String groupName = data.getStringExtra("groupname");
				Log.d("MobileDialer", "Selected numbers " + String.valueOf(selectedNumbers));
				Intent i = new Intent(getActivity(), SendMessageActivity.class);
				i.putExtra("selectednumbers",
						(String[]) selectedNumbers.toArray(new String[selectedNumbers.size()]));
				i.putExtra("groupname", groupName);
				i.putExtra("create_group", true);
				startActivity(i);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Toast.makeText(getActivity(),
						com.elvalio.mobiledialer.z_phone.ninefone.R.string.selection_cancelled, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public final void onClick(View v) {
		int viewid = v.getId();

		switch (viewid) {
		case R.id.take_action:
			// delete
			String numbers = "";
			// Joins the selections into comma-separated strings: ["100","200"] gives "100,200",
			// and an empty list gives "".
			for (int i = 0; i < selectedNumbers.size(); i++) {
				if (numbers.length() == 0) {
					numbers += (String) selectedNumbers.get(i);
				} else {
					numbers += ("," + (String) selectedNumbers.get(i));
				}
			}

			String ids = "";
			for (int i = 0; i < selectedIds.size(); i++) {
				if (ids.length() == 0) {
					ids += (String) selectedIds.get(i);
				} else {
					ids += ("," + (String) selectedIds.get(i));
				}
			}

			// With select-all checked, every message and message group is deleted and the
			// individual selections are not used.
			if (selectAllCheckBox.isChecked()) {
				CallLogManager.getInstance(getActivity()).deleteAllMessages();
				CallLogManager.getInstance(getActivity()).deleteAllMessageGroups();
			} else {
				CallLogManager.getInstance(getActivity()).deleteMessagesByNumbers(numbers);
				CallLogManager.getInstance(getActivity()).deleteMessages(ids);
			}

			((IMSFragmentActivity) getActivity()).returnToRootActivity();
			// Selection mode is cleared only after the deletion and the return to root.
			exitSelectionMode();
			break;
		}
	}

	public final void toggleSelectionMode() {
		if (!selectionMode) {
			// Selection mode starts only when the cursor holds rows. The delete button's icon
			// switches to ic_delete, and notifyDataSetChanged redraws the rows for selection.
			if (cursor.getCount() != 0) {
				selectionMode = true;
				selectAllHeader.setVisibility(View.VISIBLE);
				selectAllCheckBox.setChecked(false);
				getActivity().findViewById(R.id.delete_ims_log).setBackgroundResource(
						android.R.drawable.ic_delete);
				historyAdapter.notifyDataSetChanged();
			}
		} else {
			exitSelectionMode();
		}
	}

	public final void exitSelectionMode() {
		// Does nothing outside selection mode; otherwise it hides the select-all header, restores
		// the ic_menu_delete icon and redraws the rows.
		if (selectionMode) {
			selectionMode = false;
			selectAllHeader.setVisibility(View.GONE);
			getActivity().findViewById(R.id.delete_ims_log).setBackgroundResource(
					android.R.drawable.ic_menu_delete);
			historyAdapter.notifyDataSetChanged();
		}
	}
}
