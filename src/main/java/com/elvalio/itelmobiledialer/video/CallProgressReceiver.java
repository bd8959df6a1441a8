package com.elvalio.itelmobiledialer.video;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

/**
 * Follows the call for the incoming and outgoing video screens, as the dialer reports it: its
 * status, the answer's codec (video_accept), which opens the video call screen, and a refusal or
 * the end of the call, which closes the screen.
 */
final class CallProgressReceiver extends BroadcastReceiver {
	final Activity activity;

	CallProgressReceiver(Activity activity) {
		this.activity = activity;
	}

	/** Shows who calls or is called and the status, and starts following the call. */
	void start(int status) {
		String number = activity.getIntent().getStringExtra("number");
		String name = ContactUtils.getContactName(activity, number);
		((TextView) activity.findViewById(R.id.nametview)).setText(name == null ? number : name);
		((TextView) activity.findViewById(R.id.statustview)).setText(status);
		LocalBroadcastManager.getInstance(activity).registerReceiver(this, new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));
	}

	void stop() {
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.hasExtra("video_accept")) {
			openCallScreen(activity, intent.getStringExtra("video_accept"));
		} else if (intent.hasExtra("display_status")) {
			((TextView) activity.findViewById(R.id.statustview)).setText(intent.getStringExtra("display_status"));
		} else if (intent.hasExtra("call_finish") || intent.hasExtra("stop_dialogue")) {
			activity.finish();
		}
	}

	/** Opens the video call screen for the activity's number with the codec, in the activity's place. */
	static void openCallScreen(Activity activity, String codec) {
		Intent intent = new Intent(activity, VideoCallFrameActivity.class);
		intent.putExtra("number", activity.getIntent().getStringExtra("number"));
		intent.putExtra("codec_type", codec);
		activity.startActivity(intent);
		activity.finish();
	}

	/** Sends accept or reject to the dialer, as the call screens do. */
	static void sendCallCommand(Context context, String command) {
		LocalBroadcastManager.getInstance(context).sendBroadcast(
				new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("from_call", command));
	}
}
