package com.elvalio.itelmobiledialer.phonebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

/**
 * The service's dialpad broadcasts on the details fragment: when the dialer resets its number
 * (reset_text), the chosen number is dropped and the call/SMS/chat bar hidden.
 */
final class DialpadIntentReceiver extends BroadcastReceiver {
	final ShowDetailsFragment fragment;

	DialpadIntentReceiver(ShowDetailsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (intent.hasExtra("com.elvalio.itelmobiledialer.message.reset_text") && fragment.getView() != null) {
			fragment.phoneNumber = "";
			fragment.getView().findViewById(R.id.show_options_layout).setVisibility(View.GONE);
			((ListView) fragment.getView().findViewById(R.id.phoneno)).setClickable(true);
		}
	}
}
