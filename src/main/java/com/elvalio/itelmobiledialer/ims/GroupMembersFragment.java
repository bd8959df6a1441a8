/*
 * Shows the members of one chat group as a dialog list keyed by phone number. onCreate reads the
 * numbers, group name and group id from the arguments that newInstance sets, asks CallLogManager
 * for the group and member status, and starts loader 0. The loader's cursor reaches MembersAdapter
 * through onLoadFinished and onLoaderReset. onCreateView builds the list and an ImageLoader that
 * the adapter uses to load each row's picture. The image loader is paused and flushed in onPause,
 * resumed in onResume and closed in onDestroy. Static helpers send local dialer broadcasts, open
 * the contacts editor and mark numbers whose pictures should be reloaded.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.provider.Contacts;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.asyncloading.ImageCacheConfig;
import com.elvalio.itelmobiledialer.asyncloading.ImageLoader;
import com.elvalio.itelmobiledialer.presence.CallLogManager;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public final class GroupMembersFragment extends android.support.v4.app.DialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Shared by every instance of the fragment. MembersAdapter checks it on each bind and removes
     * a number once its picture has been reloaded. The static initializer at the end of the class
     * creates it.
     */
    static HashSet highlightedNumbers;
    CallLogManager database;
    ImageLoader imageLoader;
    /**
     * A resizable copy of the argument array. Its size decides whether the group name is shown.
     */
    ArrayList numbers;
    /**
     * MembersAdapter reads this to hide the remove button on every row when it is false.
     */
    boolean groupActive;
    String groupId;
    private MembersAdapter membersAdapter;
    private Bitmap placeholderBitmap;
    private String groupName;

    /**
     * Sends one string extra under the action "com.elvalio.itelmobiledialer.dialerguiintent". It
     * uses the fragment's activity, so it must run while the fragment is attached. A local
     * broadcast reaches only receivers inside this app process.
     */
    static void sendDialerCommand(GroupMembersFragment fragment, String key, String value) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(fragment.getActivity()).sendBroadcast(intent);
    }

    /**
     * Uses the same action as sendDialerCommand, but the extra is a two-element array holding
     * first and then second.
     */
    static void sendDialerCommandPair(GroupMembersFragment fragment, String key, String first, String second) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(key, new String[]{first, second});
        LocalBroadcastManager.getInstance(fragment.getActivity()).sendBroadcast(intent);
    }

    /**
     * The bundle keys must match the ones read back in onCreate: "numbersArray", "groupname" and
     * "groupid".
     */
    public static GroupMembersFragment newInstance(String[] numbers, String groupName, String groupId) {
        GroupMembersFragment groupMembersFragment = new GroupMembersFragment();
        Bundle bundle = new Bundle();
        bundle.putStringArray("numbersArray", numbers);
        bundle.putString("groupname", groupName);
        bundle.putString("groupid", groupId);
        groupMembersFragment.setArguments(bundle);
        return groupMembersFragment;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.database = CallLogManager.getInstance(this.getActivity());
        // Arrays.asList returns a fixed-size view, so it is copied into an ArrayList. newInstance
        // must have stored a non-null array.
        this.numbers = new ArrayList(Arrays.asList(this.getArguments().getStringArray("numbersArray")));
        this.groupName = this.getArguments().getString("groupname");
        this.groupId = this.getArguments().getString("groupid");
        // members can only be removed when both group flags are set
        this.groupActive = CallLogManager.getInstance(this.getActivity()).getGroupStatus(this.groupId) == 1
                && CallLogManager.getInstance(this.getActivity()).getMemberStatus(this.groupId) == 1;
        // Decoded once and handed to the image loader as the picture shown before a member's own
        // image arrives.
        this.placeholderBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.pic_phonebook_no_image);
        // onCreateLoader ignores the id and the args, so this call always yields a MembersLoader
        // for this fragment.
        this.getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.ims_group_members_dialog_fragment, viewGroup, false);
        TextView groupNameView = (TextView)view.findViewById(R.id.textViewGroupname);
        groupNameView.setText(this.groupName);
        // A one-number list hides the group name.
        if (this.numbers.size() == 1) {
            groupNameView.setVisibility(View.GONE);
        }
        ListView listView = (ListView)view.findViewById(R.id.listViewContacts);
        this.membersAdapter = new MembersAdapter(this);
        listView.setAdapter(this.membersAdapter);
        listView.setOnScrollListener(new MembersScrollListener(this));
        // Thumbnails go into a cache named "propicthumbs" that is attached to the loader below.
        ImageCacheConfig cacheConfig = new ImageCacheConfig(this.getActivity(), "propicthumbs");
        this.imageLoader = new ImageLoader(this.getActivity());
        this.imageLoader.setPlaceholderImage(this.placeholderBitmap);
        this.imageLoader.addImageCache(this.getFragmentManager(), cacheConfig);
        this.imageLoader.init();
        return view;
    }

    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Each call builds a new MembersLoader bound to this fragment and its activity.
        return new MembersLoader(this, this.getActivity());
    }

    @Override
    public final void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Relies on membersAdapter, which onCreateView builds. swapCursor does not close the old
        // cursor; the loader manages the cursor's life.
        this.membersAdapter.swapCursor(cursor);
    }

    @Override
    public final void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference so the rows stop reading a cursor the loader is about to
        // release.
        this.membersAdapter.swapCursor(null);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Rebinding the visible rows lets a number added to highlightedNumbers while the dialog
        // was paused get its picture reloaded.
        this.membersAdapter.notifyDataSetChanged();
        this.imageLoader.setPaused(false);
    }

    /**
     * Images are paused and the cache flushed on each pause. onResume resumes loading and onDestroy closes
     * the cache.
     */
    @Override
    public final void onPause() {
        super.onPause();
        this.imageLoader.setCancelTasks(false);
        this.imageLoader.setPaused(true);
        this.imageLoader.flushCache();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Closes the cache that onCreateView attached; onPause has already flushed it.
        this.imageLoader.closeCache();
    }

    public static void addHighlightedNumber(String number) {
        // Static, so it can be called before any dialog exists. The number is matched exactly
        // against the cursor's "number" column.
        highlightedNumbers.add(number);
    }

    static void openAddToContacts(GroupMembersFragment fragment, String number) {
        // On API levels above ECLAIR_MR1, INSERT_OR_EDIT lets the user add the number to a new or
        // an existing contact through the "phone" extra. Older levels insert a new person through
        // the legacy Contacts.People URI with a "number" extra.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            Intent intent = new Intent("android.intent.action.INSERT_OR_EDIT");
            intent.setType("vnd.android.cursor.item/contact");
            intent.putExtra("phone", number);
            fragment.startActivity(intent);
        } else {
            Intent intent = new Intent("android.intent.action.INSERT");
            intent.setData(Contacts.People.CONTENT_URI);
            intent.putExtra("number", number);
            fragment.startActivity(intent);
        }
    }

    static {
        highlightedNumbers = new HashSet();
    }
}
