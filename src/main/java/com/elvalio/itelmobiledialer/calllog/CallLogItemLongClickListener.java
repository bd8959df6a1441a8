package com.elvalio.itelmobiledialer.calllog;

import android.view.View;

/**
 * A long press on a call log row. It is left unhandled, so the row opens the list's context menu
 * (registered by the fragment) with the row's menu info.
 */
final class CallLogItemLongClickListener implements View.OnLongClickListener {
	final CallLogAdapter adapter;

	CallLogItemLongClickListener(CallLogAdapter adapter) {
		this.adapter = adapter;
	}

	public final boolean onLongClick(View v) {
		return false;
	}
}
