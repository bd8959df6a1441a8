package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * A tap anywhere on a picker row toggles its check box.
 */
final class ContactRowClickListener implements View.OnClickListener {
    final ContactSelectionAdapter adapter;
    final ContactRowHolder holder;

    ContactRowClickListener(ContactSelectionAdapter adapter, ContactRowHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        holder.selectCheck.toggle();
    }
}
