package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.asyncloading.ImageCacheConfig;
import com.elvalio.itelmobiledialer.asyncloading.ImageLoader;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

import java.util.HashSet;

/**
 * Picks people to chat with: the app users known to the dialer, or the numbers given as
 * "members" (to pick members to remove). With "showgroupname" it also asks for a group name.
 * Returns "selectednumbers" (ArrayList) and "groupname".
 */
public final class IMSPeopleSelectionActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Numbers whose picture was just downloaded again: the next bind reloads it once.
     */
    static HashSet preselectedNumbers = new HashSet();
    ImageLoader contactImageLoader;
    ContactSelectionAdapter adapter;
    String[] members;
    private EditText groupNameInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ims_people_selection);
        members = getIntent().getStringArrayExtra("members");
        groupNameInput = (EditText) findViewById(R.id.group_name_input);
        groupNameInput.setVisibility(getIntent().getBooleanExtra("showgroupname", false) ? View.VISIBLE : View.GONE);
        contactImageLoader = new ImageLoader(this);
        contactImageLoader.setPlaceholderImage(BitmapFactory.decodeResource(getResources(), R.drawable.pic_phonebook_no_image));
        contactImageLoader.addImageCache(getSupportFragmentManager(), new ImageCacheConfig(this, "propicthumbs"));
        contactImageLoader.init();
        adapter = new ContactSelectionAdapter(this);
        ((ListView) findViewById(R.id.people_list)).setAdapter(adapter);
        getSupportLoaderManager().initLoader(0, null, this);
    }

    /**
     * The done button: returns the checked numbers; without any, nothing is returned yet.
     */
    public void onDone(View view) {
        if (adapter.getSelectedNumbers().isEmpty()) {
            Toast.makeText(this, R.string.no_contacts_selected, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent result = new Intent();
        result.putStringArrayListExtra("selectednumbers", adapter.getSelectedNumbers());
        result.putExtra("groupname", groupNameInput.getText().toString().trim());
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        contactImageLoader.closeCache();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new PeopleLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }
}
