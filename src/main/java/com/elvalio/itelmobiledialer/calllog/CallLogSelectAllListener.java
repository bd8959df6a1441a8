package com.elvalio.itelmobiledialer.calllog;

import android.view.View;

/**
 * The select-all box: checked selects the id of every loaded row, unchecked clears the selection.
 */
final class CallLogSelectAllListener implements View.OnClickListener {
	final CallLogFragment fragment;

	CallLogSelectAllListener(CallLogFragment fragment) {
		this.fragment = fragment;
	}

	public final void onClick(View v) {
		fragment.selectedIds.clear();
		if (fragment.selectAllBox.isChecked() && fragment.cursor != null && fragment.cursor.moveToFirst()) {
			do {
				fragment.selectedIds.add(Long.valueOf(fragment.cursor.getLong(fragment.cursor.getColumnIndex("_id"))));
			} while (fragment.cursor.moveToNext());
		}
		fragment.adapter.notifyDataSetChanged();
	}
}
