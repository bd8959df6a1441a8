package com.elvalio.itelmobiledialer.calllog;

import android.view.View;
import android.widget.CompoundButton;

/**
 * A history row's tap (check box in edit mode, otherwise the number goes to RootActivity), long
 * press (left to the list's context menu) and check box (the row id in selectedIds; unchecking
 * clears select all).
 */
final class CallLogHistoryRowListener implements View.OnClickListener, View.OnLongClickListener,
		CompoundButton.OnCheckedChangeListener {
	final CallLogHistoryAdapter adapter;
	final String number;
	final CallLogRowHolder holder;

	CallLogHistoryRowListener(CallLogHistoryAdapter adapter, String number, CallLogRowHolder holder) {
		this.adapter = adapter;
		this.number = number;
		this.holder = holder;
	}

	public final void onClick(View v) {
		if (adapter.fragment.editMode) {
			holder.selectBox.toggle();
		} else {
			CallLogHistoryFragment.forwardToRoot(adapter.fragment, number);
		}
	}

	public final boolean onLongClick(View v) {
		return false;
	}

	public final void onCheckedChanged(CompoundButton button, boolean checked) {
		Long id = Long.valueOf(holder.id);
		adapter.fragment.selectedIds.remove(id);
		if (checked) {
			adapter.fragment.selectedIds.add(id);
		} else {
			adapter.fragment.selectAllBox.setChecked(false);
		}
	}
}
