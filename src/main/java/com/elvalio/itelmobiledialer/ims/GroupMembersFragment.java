package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.provider.Contacts;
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

public final class GroupMembersFragment extends android.support.v4.app.w implements android.support.v4.app.bi {
    /**
     * Shared by every instance of this fragment. MembersAdapter removes a number the first time
     * its row binds, so each add forces one reload, not one per bind.
     */
    static HashSet highlightedNumbers;
    CallLogManager database;
    ImageLoader imageLoader;
    ArrayList numbers;
    boolean groupActive;
    String groupId;
    private MembersAdapter membersAdapter;
    private Bitmap placeholderBitmap;
    private String groupName;

    static void sendDialerCommand(GroupMembersFragment fragment, String key, String value) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(key, value);
        android.support.v4.content.o.a(fragment.j()).a(intent);
    }

    /**
     * Both values travel as one two-element String array under a single key, in the order first,
     * second.
     */
    static void sendDialerCommandPair(GroupMembersFragment fragment, String key, String first, String second) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(key, new String[]{first, second});
        android.support.v4.content.o.a(fragment.j()).a(intent);
    }

    /**
     * The bundle keys must match the ones read back in a(Bundle): "numbersArray", "groupname" and
     * "groupid".
     */
    public static GroupMembersFragment newInstance(String[] strings, String string, String string2) {
        GroupMembersFragment groupMembersFragment = new GroupMembersFragment();
        Bundle bundle = new Bundle();
        bundle.putStringArray("numbersArray", strings);
        bundle.putString("groupname", string);
        bundle.putString("groupid", string2);
        groupMembersFragment.e(bundle);
        return groupMembersFragment;
    }

    @Override
    public final void a(Bundle bundle) {
        super.a(bundle);
        this.a();
        this.c();
        this.database = CallLogManager.getInstance(this.j());
        // Copied into an ArrayList because Arrays.asList gives a fixed-size list that rejects add
        // and remove. A missing "numbersArray" argument throws NullPointerException here.
        this.numbers = new ArrayList(Arrays.asList(this.h().getStringArray("numbersArray")));
        this.groupName = this.h().getString("groupname");
        this.groupId = this.h().getString("groupid");
        // members can only be removed when both group flags are set
        this.groupActive = CallLogManager.getInstance(this.j()).getGroupStatus(this.groupId) == 1
                && CallLogManager.getInstance(this.j()).getMemberStatus(this.groupId) == 1;
        this.placeholderBitmap = BitmapFactory.decodeResource(this.k(), R.drawable.pic_phonebook_no_image);
        this.t().a(0, this);
    }

    @Override
    public final View a(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.ims_group_members_dialog_fragment, viewGroup, false);
        TextView groupNameView = (TextView)view.findViewById(R.id.textViewGroupname);
        groupNameView.setText((CharSequence)this.groupName);
        // A one-number list hides the group name. 8 is View.GONE.
        if (this.numbers.size() == 1) {
            groupNameView.setVisibility(8);
        }
        ListView listView = (ListView)view.findViewById(R.id.listViewContacts);
        this.membersAdapter = new MembersAdapter(this);
        listView.setAdapter(this.membersAdapter);
        listView.setOnScrollListener(new MembersScrollListener(this));
        ImageCacheConfig cacheConfig = new ImageCacheConfig(this.j(), "propicthumbs");
        this.imageLoader = new ImageLoader(this.j(), (byte)0);
        this.imageLoader.setPlaceholderImage(this.placeholderBitmap);
        this.imageLoader.addImageCache(this.l(), cacheConfig);
        this.imageLoader.init();
        return view;
    }

    @Override
    public final android.support.v4.content.k a_(int id) {
        return new MembersLoader(this, this.j());
    }

    @Override
    public final void a(android.support.v4.content.k loader, Object object) {
        object = (Cursor)object;
        this.membersAdapter.b((Cursor)object);
    }

    @Override
    public final void a(android.support.v4.content.k loader) {
        this.membersAdapter.b(null);
    }

    @Override
    public final void y() {
        super.y();
        this.membersAdapter.notifyDataSetChanged();
        this.imageLoader.setPaused(false);
    }

    /**
     * Images are paused and the cache flushed on each pause. y() resumes loading and A() closes
     * the cache.
     */
    @Override
    public final void z() {
        super.z();
        this.imageLoader.setCancelTasks(false);
        this.imageLoader.setPaused(true);
        this.imageLoader.flushCache();
    }

    @Override
    public final void A() {
        super.A();
        this.imageLoader.closeCache();
    }

    public static void addHighlightedNumber(String string) {
        highlightedNumbers.add(string);
    }

    static void openAddToContacts(GroupMembersFragment fragment, String number) {
        // API level 8 and up uses INSERT_OR_EDIT with a contact item type and the "phone" extra.
        // Older levels insert through the legacy Contacts.People URI with the "number" extra.
        if (Build.VERSION.SDK_INT > 7) {
            Intent intent = new Intent("android.intent.action.INSERT_OR_EDIT");
            intent.setType("vnd.android.cursor.item/contact");
            intent.putExtra("phone", number);
            fragment.a(intent);
        } else {
            Intent intent = new Intent("android.intent.action.INSERT");
            intent.setData(Contacts.People.CONTENT_URI);
            intent.putExtra("number", number);
            fragment.a(intent);
        }
    }

    static {
        highlightedNumbers = new HashSet();
    }
}
