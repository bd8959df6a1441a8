/*
 * Shows one contact's details: name, phone number list, favourite star and a header photo cropped
 * from the contact picture. An options bar with call, SMS and IMS buttons sends the current number
 * to the dialer as a local broadcast and closes the activity. The contact comes from the intent
 * extras "name", "_id" and "lookup". A downward scroll widens the header crop, which snaps back to
 * the centred crop when the finger lifts.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.util.AppVisibilityTracker;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class ShowDetailsActivity extends Activity implements
		GestureDetector.OnGestureListener, View.OnClickListener {
	private ImageButton favouriteButton = null;
	private String contactName = null;
	private String lookupKey = null;
	ListView phoneNumberList;
	Long contactId = null;
	private Handler mainHandler;
	private GestureDetector gestureDetector;

	private ImageView contactImage;
	/**
	 * imageOffset is the number of pixels cut from both the top and the bottom of the scaled
	 * photo.
	 */
	private float screenWidth, screenHeight, imageHeight;
	private int imageOffset;

	String phoneNumber = "";

	LinearLayout showOptionsLayout = null;
	private LinearLayout showDetailsLayout = null;
	private ImageButton callButton = null;
	private ImageButton smsButton = null;
	private ImageButton imsButton = null;
	/**
	 * originalBitmap holds the photo scaled to screen width; croppedBitmap holds its centred crop,
	 * kept so a scroll can be undone.
	 */
	private Bitmap originalBitmap = null;
	private Bitmap croppedBitmap = null;
	private boolean isScrolling = false;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phonebook_show_details);
		mainHandler = new Handler(getMainLooper());

		contactName = getIntent().getStringExtra("name");
		// Without an "_id" extra the id is -1.
		contactId = getIntent().getLongExtra("_id", -1);
		lookupKey = getIntent().getStringExtra("lookup");

		showOptionsLayout = (LinearLayout) findViewById(R.id.show_options_layout);
		callButton = (ImageButton) showOptionsLayout
				.findViewById(R.id.call_button);
		callButton.setOnClickListener(this);
		smsButton = (ImageButton) showOptionsLayout
				.findViewById(R.id.sms_button);
		smsButton.setOnClickListener(this);
		imsButton = (ImageButton) showOptionsLayout
				.findViewById(R.id.ims_button);
		imsButton.setOnClickListener(this);
		// The options bar starts hidden; onBackPressed hides it again whenever it is showing.
		showOptionsLayout.setVisibility(View.GONE);

		showDetailsLayout = (LinearLayout) findViewById(R.id.show_details);

		// Paired with the unregistration in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(dialpadReceiver,
				new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
		favouriteButton = (ImageButton) findViewById(R.id.fav);
		favouriteButton.setOnClickListener(new FavouriteClickListener(this));
		updateFavouriteButton();

		ArrayList list = ContactUtils.getPhoneNumbers(
				this, "" + contactId);

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		// getSize needs API 13; older devices fall back to the deprecated width and height
		// getters.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(size);
			screenWidth = size.x;
			screenHeight = size.y;
		} else {
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
		}
		gestureDetector = new GestureDetector(this, this);
		contactImage = (ImageView) findViewById(R.id.contact_image);
		contactImage
				.setMinimumHeight((int) dpToPx(160.0F,
						this));
		Uri photoUri = ContactUtils.getPhotoUri(this, contactId);
		// A missing photo URI, a stream that cannot be opened or data that does not decode all end
		// with the placeholder drawable.
		if (photoUri == null) {
			originalBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.pic_phonebook_no_image);
		} else {
			BufferedInputStream inputStream = null;
			try {
				inputStream = new BufferedInputStream(getContentResolver().openInputStream(photoUri));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			originalBitmap = BitmapFactory.decodeStream(inputStream);
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (originalBitmap == null) {
				originalBitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.pic_phonebook_no_image);
			}
		}
		float ratio = 1.0f;
		// Only narrower photos are enlarged: a 360x300 photo on a 720 pixel wide screen gets ratio
		// 2 and becomes 720x600. A photo at least as wide keeps ratio 1, so its height is kept
		// while its width is still set to the screen width.
		if (originalBitmap.getWidth() < screenWidth) {
			ratio = screenWidth / originalBitmap.getWidth();
		}

		imageHeight = originalBitmap.getHeight() * ratio;
		originalBitmap = Bitmap.createScaledBitmap(originalBitmap,
				(int) screenWidth, (int) imageHeight, false);

		// Crop the scaled photo vertically around its centre to the header height.
		imageOffset = (int) ((imageHeight - dpToPx(
				160.0F, this)) / 2);
		// At 320 dpi the 160 dp header is 320 pixels, so a 600 pixel tall image gets offset 140
		// and a 320 pixel crop; an image shorter than the header gets offset 0 and is shown whole.
		if (imageOffset <= 0)
			imageOffset = 0;
		croppedBitmap = Bitmap.createBitmap(originalBitmap, 0, imageOffset,
				originalBitmap.getWidth(), originalBitmap.getHeight()
						- imageOffset * 2);
		contactImage.setImageBitmap(croppedBitmap);
		TextView nameTextView = (TextView) findViewById(R.id.display_name);
		phoneNumberList = (ListView) findViewById(R.id.phoneno);

		nameTextView.setText(contactName);
		phoneNumberList.setAdapter(new PhoneNumberAdapter(this, this,
				list));
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		AppVisibilityTracker.onUserLeave();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppVisibilityTracker.activityResumed();
	}

	/**
	 * Reads the favourite flag for contactId and sets the star; any exception from the lookup is
	 * logged and the contact is shown as not favourite.
	 */
	final void updateFavouriteButton() {
		boolean fav = false;
		try {
			fav = ContactUtils.isFavorite(this,
					"" + contactId);
		} catch (Exception e) {
			Log.e("ShowDetailsActivity",
					"Could not load favourite data. cause (" + e.getMessage()
							+ ")");
		}

		if (fav) {
			favouriteButton.setBackgroundResource(android.R.drawable.btn_star_big_on);
		} else {
			favouriteButton.setBackgroundResource(android.R.drawable.btn_star_big_off);
		}
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(dialpadReceiver);
		super.onDestroy();
	}



	@Override
	public void onBackPressed() {
		// A visible options bar is closed first and the number list made clickable again; only the
		// next back press leaves the activity.
		if (showOptionsLayout.getVisibility() == View.VISIBLE) {
			showOptionsLayout.setVisibility(View.GONE);
			phoneNumberList.setClickable(true);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		// Every non-digit is stripped, so "+12 34-56" becomes "123456".
		phoneNumber = phoneNumber.replaceAll("\\D", "");
		switch (v.getId()) {
		case R.id.call_button:
			sendDialerCommand("startcall", phoneNumber);
			finish();
			Log.d("Call", phoneNumber);
			break;
		case R.id.sms_button:
			sendDialerCommand("startsms", phoneNumber);
			finish();
			Log.d("Call", phoneNumber);
			break;
		case R.id.ims_button:
			sendDialerCommand("startims", phoneNumber);
			finish();
			Log.d("Call", phoneNumber);
			break;
		default:
			break;
		}
	}

	/**
	 * Sends an intent with the dialer action and one extra named by key, for example "startcall",
	 * holding the digits.
	 */
	private void sendDialerCommand(String key, String value) {
		final Intent dialerIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		dialerIntent.putExtra(key, value);

		// Deliver the command to the dialer through a local broadcast.
		LocalBroadcastManager.getInstance(this).sendBroadcast(dialerIntent);
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		if (me.getAction() == MotionEvent.ACTION_UP) {
			Log.d("Debug", "on Up");
			// When a finger lifts after a scroll, the offset returns to the centred value and the
			// stored centred crop is shown again.
			if (isScrolling) {
				isScrolling = false;
				imageOffset = (int) ((imageHeight - dpToPx(
						160.0F, this)) / 2);
				contactImage.setImageBitmap(croppedBitmap);

			}
		}
		// Every event also goes to the gesture detector, whose result is returned.
		return gestureDetector.onTouchEvent(me);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true from onDown lets the detector go on to report scrolls for this gesture.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		isScrolling = true;
		int scrollScale = (int) dpToPx(5, this);
		// A negative distanceY means the finger moves down; each such event lowers the offset by 5
		// dp, showing more photo at top and bottom, until less than one step remains. At 320 dpi
		// the step is 10 pixels, so an offset of 140 takes 14 events to reach 0.
		if (distanceY < 0 && imageOffset >= scrollScale) {
			imageOffset -= scrollScale;
			// This local bitmap shadows the field, so the centred crop stays available for the
			// reset on lift.
			Bitmap croppedBitmap = Bitmap.createBitmap(originalBitmap, 0,
					imageOffset, originalBitmap.getWidth(),
					originalBitmap.getHeight() - imageOffset * 2);
			contactImage.setImageBitmap(croppedBitmap);
		}
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}

	/**
	 * Converts dp to pixels as densityDpi / 160 * dp, with a floor of 1 pixel; at 320 dpi, 160 dp
	 * gives 320 pixels and 0.2 dp gives 1.
	 */
	private static float dpToPx(float dp, Context context) {
		float pixels = context.getResources().getDisplayMetrics().densityDpi
				/ (float) DisplayMetrics.DENSITY_DEFAULT * dp;
		if (pixels < 1) {
			pixels = 1;
		}
		return pixels;
	}

	/**
	 * Declared after the methods but set when the object is constructed, so it is not null by the
	 * time onCreate registers it.
	 */
	private BroadcastReceiver dialpadReceiver = new DialpadReceiver(this);
}
