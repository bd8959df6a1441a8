package com.elvalio.itelmobiledialer.ims;

import android.view.View;
import android.widget.CompoundButton;

/**
 * Adds the group of a checked row (from the row's holder) to the fragment's selection and
 * removes an unchecked one.
 */
final class ItemCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    final ImsHistoryAdapter adapter;

    ItemCheckedChangeListener(ImsHistoryAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        View row = button;
        while (!(row.getTag() instanceof ImsHistoryHolder)) {
            row = (View) row.getParent();
        }
        String groupId = ((ImsHistoryHolder) row.getTag()).groupId;
        if (checked && !adapter.owner.selectedNumbers.contains(groupId)) {
            adapter.owner.selectedNumbers.add(groupId);
        } else if (!checked) {
            adapter.owner.selectedNumbers.remove(groupId);
        }
    }
}
