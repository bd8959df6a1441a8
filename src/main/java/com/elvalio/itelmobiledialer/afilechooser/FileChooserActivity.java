/*
 * Shows one folder of external storage at a time as a list. show() replaces currentDir and refills
 * entries, then builds a matching list of labels, so a clicked position indexes the same File in
 * entries. Clicking a folder descends into it, and clicking a file returns it and finishes. Back
 * climbs through getParentFile until the storage root, where it cancels.
 */
package com.elvalio.itelmobiledialer.afilechooser;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lets the user browse external storage and pick a file. A picked file comes back as the result
 * data URI (file scheme); back in a sub-folder goes up one level.
 */
public class FileChooserActivity extends ListActivity {
    private File currentDir;
    private final List<File> entries = new ArrayList<File>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        show(Environment.getExternalStorageDirectory());
    }

    private void show(File dir) {
        currentDir = dir;
        setTitle(dir.getAbsolutePath());
        entries.clear();
        // listFiles gives null for an unreadable path or one that is not a folder; the list is
        // then shown empty instead of failing.
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (!file.isHidden()) {
                    entries.add(file);
                }
            }
        }
        List<String> names = new ArrayList<String>();
        for (File file : entries) {
            // A trailing slash marks folders, e.g. "DCIM/", while files show their bare names.
            names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        File file = entries.get(position);
        if (file.isDirectory()) {
            show(file);
        } else {
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        File parent = currentDir.getParentFile();
        // The root check stops climbing at the storage folder even though it has a parent; a null
        // parent also ends browsing.
        if (!currentDir.equals(Environment.getExternalStorageDirectory()) && parent != null) {
            show(parent);
        } else {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }
}
