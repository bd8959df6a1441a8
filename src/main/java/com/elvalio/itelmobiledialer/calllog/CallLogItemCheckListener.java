package com.elvalio.itelmobiledialer.calllog;

import android.widget.AdapterView;
import android.widget.CompoundButton;

/**
 * Keeps the fragment's selectedIds (Long row ids) in step with a row's check box. Boxes set while
 * a row is bound are not in the list yet and change nothing. Unchecking a row also clears select
 * all, so the delete then takes only the checked rows.
 */
final class CallLogItemCheckListener implements CompoundButton.OnCheckedChangeListener {
	final CallLogAdapter adapter;

	CallLogItemCheckListener(CallLogAdapter adapter) {
		this.adapter = adapter;
	}

	public final void onCheckedChanged(CompoundButton button, boolean checked) {
		int position = adapter.fragment.listView.getPositionForView(button);
		if (position == AdapterView.INVALID_POSITION) {
			return;
		}
		Long id = Long.valueOf(adapter.getItemId(position));
		adapter.fragment.selectedIds.remove(id);
		if (checked) {
			adapter.fragment.selectedIds.add(id);
		} else {
			adapter.fragment.selectAllBox.setChecked(false);
		}
	}
}
