package com.elvalio.itelmobiledialer.calllog;

import android.view.View;

/**
 * A tap on a call log row: in edit mode it flips the row's check box, otherwise the row's number
 * goes to RootActivity.
 */
final class CallLogItemClickListener implements View.OnClickListener {
	final CallLogAdapter adapter;
	final String number;
	final CallLogRowHolder holder;

	CallLogItemClickListener(CallLogAdapter adapter, String number, CallLogRowHolder holder) {
		this.adapter = adapter;
		this.number = number;
		this.holder = holder;
	}

	public final void onClick(View v) {
		if (adapter.fragment.editMode) {
			holder.selectBox.toggle();
		} else {
			CallLogFragment.forwardToRoot(adapter.fragment, number);
		}
	}
}
