/*
 * Lists the device's contacts that have a phone number as a searchable, checkable list and starts
 * SMS or email invites from it. onCreateView inflates the layout and sets the activity's static
 * appContext. onActivityCreated then wires the search field, the ContactsCursorAdapter and the
 * static scroll listener, and posts a ContactsLoadRunnable. The loader callbacks build a query
 * from the current search text and swap each resulting cursor into the adapter. The invite buttons
 * copy the adapter's selected ids into the activity and open one of four dialogs, chosen by the
 * button pressed and by whether any contact is selected.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.util.ScrollStateListener;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

import java.util.Objects;

public final class InviteFriendsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    private Bundle savedState;
    private ListView listView = null;
    EditText searchText = null;
    String searchQuery;
    ContactsCursorAdapter adapter;
    private Handler handler = null;
    private ViewGroup rootView = null;

    /**
     * _id is required by CursorAdapter, and ContactsCursorAdapter reads all three columns by name.
     */
    private String[] projection = {ContactsContract.Contacts._ID,ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_ID};

    @Override
    public final void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor leaves the old cursor open. The loader owns the cursors it delivers and
        // closes them itself.
        adapter.swapCursor(cursor);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.invite_friends_layout, null);
        // appContext is set here, before onActivityCreated creates the adapter, which reads it when
        // loading contact photos.
        InviteFriendsActivity.appContext = inflater.getContext().getApplicationContext();
        return rootView;
    }

    /**
     * Runs after onCreateView, so rootView is already inflated for the lookups below.
     */
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        savedState = savedInstanceState;

        handler = new Handler();
        searchText = (EditText) rootView.findViewById(R.id.searchText);
        searchText.addTextChangedListener(new SearchTextWatcher(this));

        listView = (ListView) rootView.findViewById(android.R.id.list);
        // requireNonNull fails at once if getActivity returns null.
        adapter = new ContactsCursorAdapter(Objects.requireNonNull((InviteFriendsActivity) getActivity()));
        listView.setAdapter(adapter);
        // Kept statically on the activity because the adapter reads its scroll state while binding
        // rows. It must be set before any row is bound.
        InviteFriendsActivity.scrollListener = new ScrollStateListener(adapter);
        listView.setOnScrollListener(InviteFriendsActivity.scrollListener);
        rootView.findViewById(R.id.invite_by_sms).setOnClickListener(this);
        rootView.findViewById(R.id.invite_by_email).setOnClickListener(this);

        // Posted rather than run directly, so ContactsLoadRunnable runs on this thread after
        // onActivityCreated returns.
        handler.post(new ContactsLoadRunnable(this));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public final void onClick(View view) {
        Log.i("Button Pressed", "Button id: " + view.getId());

        ContactsCursorAdapter adapter = (ContactsCursorAdapter) listView.getAdapter();
        ((InviteFriendsActivity) getActivity()).selectedContacts = adapter.getSelectedIds();

        // No contact selected: ask for a single recipient instead
        if (((InviteFriendsActivity) getActivity()).selectedContacts.size() == 0) {
            // removeDialog before showDialog makes the activity build the dialog afresh instead of
            // reusing a cached one. With nothing selected, SMS opens dialog 103 and email opens
            // 104. With contacts selected, they open 101 and 102.
            switch (view.getId()) {
                case R.id.invite_by_sms:
                    ((InviteFriendsActivity) getActivity()).removeDialog(103);
                    ((InviteFriendsActivity) getActivity()).showDialog(103);
                    break;
                case R.id.invite_by_email:
                    ((InviteFriendsActivity) getActivity()).removeDialog(104);
                    ((InviteFriendsActivity) getActivity()).showDialog(104);
                    break;
            }
        } else {
            switch (view.getId()) {
                case R.id.invite_by_sms:
                    ((InviteFriendsActivity) getActivity()).removeDialog(101);
                    ((InviteFriendsActivity) getActivity()).showDialog(101);
                    break;
                case R.id.invite_by_email:
                    ((InviteFriendsActivity) getActivity()).removeDialog(102);
                    ((InviteFriendsActivity) getActivity()).showDialog(102);
                    break;
            }
        }
    }

    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // searchText is null until onActivityCreated, so a loader created before then uses
        // whatever searchQuery already holds.
        if (searchText != null) {
            searchQuery = searchText.getText().toString();
        }

        Uri uri;

        // A non-empty query uses the filter URI with the text URL-encoded as its last segment, so
        // "Ann Lee" becomes Ann%20Lee. An empty query lists all contacts.
        if (searchQuery != null && !searchQuery.equals("")) {
            uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI,
                Uri.encode(searchQuery));
        } else {
            uri = ContactsContract.Contacts.CONTENT_URI;
        }
        // Both URIs keep only named contacts that have a phone number, sorted by name in the
        // device locale. The adapter's first-letter sections depend on that order.
        return new CursorLoader(getActivity(),
            uri, projection,
            "((display_name NOTNULL) AND (has_phone_number=1) AND (display_name != '' ))", null,
            "display_name COLLATE LOCALIZED ASC");
    }

    @Override
    public final void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor before the loader closes it, so the adapter no longer reads from it.
        adapter.swapCursor(null);
    }
}
