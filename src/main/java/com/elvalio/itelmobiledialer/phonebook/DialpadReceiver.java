package com.elvalio.itelmobiledialer.phonebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

/**
 * The service's dialpad broadcasts on the details activity: when the dialer resets its number
 * (reset_text), the chosen number is dropped and the call/SMS/chat bar hidden.
 */
final class DialpadReceiver extends BroadcastReceiver {
	final ShowDetailsActivity activity;

	DialpadReceiver(ShowDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (intent.hasExtra("com.elvalio.itelmobiledialer.message.reset_text")) {
			activity.phoneNumber = "";
			activity.showOptionsLayout.setVisibility(View.GONE);
			activity.phoneNumberList.setClickable(true);
		}
	}
}
