package com.elvalio.itelmobiledialer.calllog;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.elvalio.itelmobiledialer.presence.CallLogManager;

/**
 * Loads the newest loadCount pages of 50 call log rows, and again whenever the call log changes.
 * The rows delivered become the fragment's cursor and cursorCount.
 */
final class CallLogLoader extends CursorLoader {
	final CallLogFragment fragment;
	final ForceLoadContentObserver observer = new ForceLoadContentObserver();

	CallLogLoader(CallLogFragment fragment, Context context) {
		super(context);
		this.fragment = fragment;
	}

	@Override
	public final Cursor loadInBackground() {
		Cursor cursor = CallLogManager.getInstance(getContext()).getCallLogs(fragment.loadCount * 50);
		cursor.getCount();
		cursor.setNotificationUri(getContext().getContentResolver(), CallLogManager.CALL_LOG_URI);
		cursor.registerContentObserver(observer);
		return cursor;
	}

	@Override
	public final void deliverResult(Cursor cursor) {
		if (cursor != null && !isReset() && !isAbandoned()) {
			fragment.cursor = cursor;
			fragment.cursorCount = cursor.getCount();
		}
		super.deliverResult(cursor);
	}
}
