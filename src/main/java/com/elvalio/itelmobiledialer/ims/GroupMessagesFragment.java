/*
 * Shows the message history list, fed by an ImsHistoryLoader and bound by an ImsHistoryAdapter,
 * and lets the user pick and delete conversations or start a new group. The package-visible fields
 * are shared with the adapter. The adapter writes the scroll position into savedPosition and
 * savedOffset and restarts the loader when it binds the last loaded row. onLoadFinished then
 * compares totalCount with the previous count to decide whether more loads follow. Selection mode
 * toggles a select-all header and the delete icon, and onClick deletes all messages or the chosen
 * ids. A create-group result for request 1001 opens SendMessageActivity.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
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

public final class GroupMessagesFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, android.view.View.OnClickListener
{
	CursorAdapter adapter;
	Bundle savedArguments = null;
	/**
	 * First visible row, with savedOffset as its pixel offset; the adapter records both on every
	 * bind, and onLoadFinished restores them when the row count changed.
	 */
	int savedPosition = 0;

	private LinearLayout selectAllHeader;
	private Handler handler = null;
	EditText searchEditText;
	ListView historyList;
	private ViewGroup rootView = null;
	/**
	 * Starts at 1 and grows by one each time a finished load reports a different row count.
	 */
	int loaderGeneration = 1;
	final int pageSize = 50;
	int totalCount = 0;
	/**
	 * Row count seen at the previous finished load; onLoadFinished compares it with totalCount.
	 */
	private int lastCount = 0;
	int savedOffset = 0;
	/**
	 * True once a load finished without changing the row count; from then on the adapter no longer
	 * restarts the loader at the last row.
	 */
	boolean loadComplete = false;
	CheckBox selectAllCheckBox;
	/**
	 * Group ids of checked rows; the adapter checks a row's box when its groupid is in this list,
	 * and onClick joins the entries for deletion.
	 */
	ArrayList selectedNumbers = null;
	private boolean loadPending = false;
	/**
	 * Read by enableSelectionMode for its row count, so it must be set before selection mode is
	 * entered.
	 */
	Cursor historyCursor = null;
	String searchQuery;
	boolean selectionMode = false;
	private ScrollStateListener scrollListener;

	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = (ViewGroup)inflater.inflate(R.layout.ims_history_layout, null);
		searchEditText = (EditText)rootView.findViewById(R.id.searchText);
		searchEditText.addTextChangedListener(new SearchTextWatcher(this));
		((ImageButton)rootView.findViewById(R.id.create_group_button)).setOnClickListener(new CreateGroupClickListener(this));
		((Button)rootView.findViewById(R.id.take_action)).setOnClickListener(this);
		selectAllHeader = (LinearLayout)rootView.findViewById(R.id.select_all_header);
		selectAllCheckBox = (CheckBox)rootView.findViewById(R.id.edit_option_select_all);
		// Created here, so the selection starts empty each time the view is recreated.
		selectedNumbers = new ArrayList();
		return rootView;
	}

	public final void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		savedArguments = bundle;
		// The loader starts here, before onActivityCreated builds the adapter that onLoadFinished
		// swaps cursors into.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public final void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		adapter.swapCursor(cursor);
		// Example: lastCount 0 and totalCount 50 restore the scroll position, set lastCount to 50,
		// raise loaderGeneration to 2 and leave loading open. A following load that still reports
		// 50 marks loading complete.
		if(totalCount != lastCount)
		{
			historyList.setSelectionFromTop(savedPosition, savedOffset);
			lastCount = totalCount;
			loaderGeneration++;
			loadComplete = false;
			return;
		} else
		{
			loadComplete = true;
			return;
		}
	}

	@Override
	public final void onLoaderReset(Loader<Cursor> loader)
	{
		// Drops the old cursor so the adapter stops reading it.
		adapter.swapCursor(null);
	}

	@Override
	public final Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		return new ImsHistoryLoader(this, getActivity());
	}

	public final void onActivityCreated(Bundle bundle)
	{
		super.onActivityCreated(bundle);
		handler = new Handler();
		historyList = (ListView)rootView.findViewById(R.id.ims_history);
		adapter = new ImsHistoryAdapter(this);
		scrollListener = new ScrollStateListener(adapter);
		historyList.setOnScrollListener(scrollListener);
		historyList.setAdapter(adapter);
		selectAllCheckBox.setOnClickListener(new SelectAllClickListener(this));
	}

	public final void onResume()
	{
		super.onResume();
		// Any selection is left each time the fragment comes back to the front.
		disableSelectionMode();
		hideKeyboard();
	}

	public final void onPause()
	{
		super.onPause();
		hideKeyboard();
	}

	private void hideKeyboard()
	{
		((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Only request 1001 is handled; result codes other than OK and CANCELED do nothing.
		if(requestCode == 1001)
			if(resultCode == Activity.RESULT_OK)
			{
				ArrayList numbers = intent.getStringArrayListExtra("selectednumbers");
				String groupName = intent.getStringExtra("groupname");
				Log.d("MobileDialer", "Selected numbers " + numbers);
				intent = new Intent(getActivity(), SendMessageActivity.class);
				// The picked numbers are passed on as a String array under the same key, together
				// with the group name and create_group set to true.
				intent.putExtra("selectednumbers", (String[])numbers.toArray(new String[numbers.size()]));
				intent.putExtra("groupname", groupName);
				intent.putExtra("create_group", true);
				startActivity(intent);
			} else
			if(resultCode == Activity.RESULT_CANCELED)
			{
				Toast.makeText(getActivity(), R.string.selection_cancelled, Toast.LENGTH_SHORT).show();
				return;
			}
	}

	@Override
	public final void onClick(View view)
	{
		switch(view.getId())
		{
		case R.id.take_action:
			// Ids are joined with commas, so entries "3" and "7" give "3,7".
			String ids = "";
			for(int i = 0; i < selectedNumbers.size(); i++)
				if(ids.length() == 0)
					ids += (String)selectedNumbers.get(i);
				else
					ids += "," + (String)selectedNumbers.get(i);

			// With select-all checked, every message is deleted, whatever the list holds.
			if(selectAllCheckBox.isChecked())
				CallLogManager.getInstance(getActivity()).deleteAllMessages();
			else
				CallLogManager.getInstance(getActivity()).deleteMessages(ids);
			((IMSFragmentActivity)getActivity()).returnToRootActivity();
			disableSelectionMode();
			return;

		default:
			return;
		}
	}

	public final void enableSelectionMode()
	{
		if(!selectionMode)
		{
			// An empty history has nothing to select, so selection mode is not entered.
			if(historyCursor.getCount() == 0)
				return;
			selectionMode = true;
			selectAllHeader.setVisibility(View.VISIBLE);
			selectAllCheckBox.setChecked(false);
			// Swaps the activity's delete button icon; disableSelectionMode puts the menu icon
			// back.
			getActivity().findViewById(R.id.delete_ims_log).setBackgroundResource(android.R.drawable.ic_delete);
			// Rebinding every row makes bindView show the checkboxes.
			adapter.notifyDataSetChanged();
			return;
		} else
		{
			disableSelectionMode();
			return;
		}
	}

	public final void disableSelectionMode()
	{
		if(selectionMode)
		{
			selectionMode = false;
			selectAllHeader.setVisibility(View.GONE);
			getActivity().findViewById(R.id.delete_ims_log).setBackgroundResource(android.R.drawable.ic_menu_delete);
			// Rebinding hides and unchecks each row's checkbox.
			adapter.notifyDataSetChanged();
		}
	}

}
