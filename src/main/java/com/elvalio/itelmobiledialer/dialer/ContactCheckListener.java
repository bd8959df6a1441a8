package com.elvalio.itelmobiledialer.dialer;

import android.view.View;
import android.widget.CompoundButton;

/**
 * A row's invite box: adds or removes the row's contact id (boxed Long) in the adapter's
 * selection. The row is found from the box's parents, by its ContactViewHolder tag.
 */
final class ContactCheckListener implements CompoundButton.OnCheckedChangeListener {

    final ContactsCursorAdapter adapter;

    ContactCheckListener(ContactsCursorAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onCheckedChanged(CompoundButton box, boolean checked) {
        View row = box;
        while (!(row.getTag() instanceof ContactViewHolder)) {
            row = (View) row.getParent();
        }
        Long id = ((ContactViewHolder) row.getTag()).contactId;
        if (!checked) {
            adapter.selectedIds.remove(id);
        } else if (!adapter.selectedIds.contains(id)) {
            adapter.selectedIds.add(id);
        }
    }
}
