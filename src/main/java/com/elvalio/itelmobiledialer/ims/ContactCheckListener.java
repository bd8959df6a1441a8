/*
 * Check-change handler for one picker row, holding that row's number. Checking adds the number to
 * the adapter's selectedNumbers unless it is already there; unchecking removes it.
 */
package com.elvalio.itelmobiledialer.ims;

import android.widget.CompoundButton;

/**
 * Keeps the row's number in the picker's selection while its box is checked.
 */
final class ContactCheckListener implements CompoundButton.OnCheckedChangeListener {
    final ContactSelectionAdapter adapter;
    final String number;

    ContactCheckListener(ContactSelectionAdapter adapter, String number) {
        this.adapter = adapter;
        this.number = number;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // The contains test keeps each number in the list at most once, even if a checked event
        // repeats.
        if (checked && !adapter.selectedNumbers.contains(number)) {
            adapter.selectedNumbers.add(number);
        } else if (!checked) {
            adapter.selectedNumbers.remove(number);
        }
    }
}
