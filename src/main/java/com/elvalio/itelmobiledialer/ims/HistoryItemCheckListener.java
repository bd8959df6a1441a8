package com.elvalio.itelmobiledialer.ims;

import android.view.View;
import android.widget.CompoundButton;

/**
 * Adds a checked row to the fragment's selection (its group id, else its number from the row's
 * holder) and removes an unchecked one.
 */
final class HistoryItemCheckListener implements CompoundButton.OnCheckedChangeListener {
    final MessageHistoryAdapter adapter;
    final String groupId;

    HistoryItemCheckListener(MessageHistoryAdapter adapter, String groupId) {
        this.adapter = adapter;
        this.groupId = groupId;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        HistoryItemHolder holder = rowHolder(button);
        // A recycled row keeps its old listener while it is bound to another chat: skip that.
        if (groupId == null ? holder.groupId != null : !groupId.equals(holder.groupId)) {
            return;
        }
        java.util.ArrayList selection = groupId != null ? adapter.owner.selectedIds : adapter.owner.selectedNumbers;
        String key = groupId != null ? groupId : holder.number;
        if (checked && !selection.contains(key)) {
            selection.add(key);
        } else if (!checked) {
            selection.remove(key);
        }
    }

    /**
     * The row view carries the holder as its tag.
     */
    private static HistoryItemHolder rowHolder(View view) {
        while (!(view.getTag() instanceof HistoryItemHolder)) {
            view = (View) view.getParent();
        }
        return (HistoryItemHolder) view.getTag();
    }
}
