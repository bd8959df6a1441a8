/*
 * Screen for the user's presence state, status note and profile picture. onCreateView reads
 * credentials, state and note from the "MobileDialer" preferences, ticks the matching state box,
 * shows the stored or owner photo and registers uploadReceiver, which onDestroyView unregisters.
 * Tapping a state box calls selectStatus then postStatus, which saves both values and sends a
 * local "changestatus" broadcast; tapping the status area opens an edit dialog. selectProfileImage
 * opens a camera-or-gallery chooser with request code 100, and onActivityResult turns the result
 * into a file path and uploads it.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.afilechooser.UriPathResolver;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.MediaFileUtils;
import com.elvalio.itelmobiledialer.util.TextFormatter;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class StatusChangeFragment extends Fragment implements
		View.OnClickListener {
	private ViewGroup rootView = null;
	TextView statusText;
	private TextView currentStateText;
	private String presenceStatus = "";
	private String presenceNote = "";
	private CheckedTextView availableCheck, busyCheck, awayCheck, offlineCheck;
	private CheckedTextView selectedCheck = null;

	private SharedPreferences preferences;

	private ImageView ownerImage;

	private LinearLayout statusLayout;

	private String username, password;

	/**
	 * Carries the path of the selected image
	 */
	private String imagePath;

	/**
	 * Lets the user take a photo with any camera app or pick an image as the
	 * new profile picture.
	 */
	static void selectProfileImage(StatusChangeFragment fragment) {
		// If creating the file fails, imageUri is cleared, so no camera app writes over an
		// earlier file.
		try {
			// The new file's Uri is kept in imageUri, which onActivityResult reads to find a
			// camera photo or to delete the unused file.
			fragment.imageUri = Uri.fromFile(MediaFileUtils.createImageFile());
		} catch (IOException e) {
			Log.e("Jdoe", "Expetion creating Image File " + e);
			e.printStackTrace();
			fragment.imageUri = null;
		}
		List<Intent> cameraIntents = new ArrayList<>();
		Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// One explicit capture intent is made per camera activity, each told to write into
		// imageUri, and they are added as extra choices to the gallery chooser.
		for (ResolveInfo info : fragment.getActivity().getPackageManager()
				.queryIntentActivities(captureIntent, 0)) {
			String packageName = info.activityInfo.packageName;
			Intent cameraIntent = new Intent(captureIntent);
			cameraIntent.setComponent(new ComponentName(
					info.activityInfo.packageName, info.activityInfo.name));
			cameraIntent.setPackage(packageName);
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fragment.imageUri);
			cameraIntents.add(cameraIntent);
		}
		Intent galleryIntent = new Intent();
		galleryIntent.setType("image/*");
		galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
		Intent chooserIntent = Intent.createChooser(galleryIntent,
				"Select Source");
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
				cameraIntents.toArray(new Parcelable[0]));
		// Request code 100 matches PROFILE_IMAGE_PICK in onActivityResult.
		fragment.startActivityForResult(chooserIntent, 100);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		rootView = (ViewGroup) inflater.inflate(
				R.layout.ims_status_change_new_layout, null);
		preferences = getActivity().getSharedPreferences("MobileDialer",
				Context.MODE_PRIVATE);
		
		username = preferences.getString("username", "");
		password = preferences.getString("password", "");
		statusText = ((TextView) rootView
				.findViewById(R.id.ims_status_textview));
		currentStateText = ((TextView) rootView
				.findViewById(R.id.ims_status_current_state));

		// A missing value counts as "available"; a stored value other than the four known ones
		// leaves no box ticked.
		presenceStatus = preferences.getString("presence_status", "available");

		availableCheck = ((CheckedTextView) rootView
				.findViewById(R.id.ims_status_available_chek));
		availableCheck.setOnClickListener(this);

		busyCheck = ((CheckedTextView) rootView
				.findViewById(R.id.ims_status_busy_chek));
		busyCheck.setOnClickListener(this);

		awayCheck = ((CheckedTextView) rootView
				.findViewById(R.id.ims_status_away_chek));
		awayCheck.setOnClickListener(this);

		offlineCheck = ((CheckedTextView) rootView
				.findViewById(R.id.ims_status_offline_chek));
		offlineCheck.setOnClickListener(this);

		if (presenceStatus.equals("available")) {
			selectStatus(R.id.ims_status_available_chek);
		} else if (presenceStatus.equals("busy")) {
			selectStatus(R.id.ims_status_busy_chek);
		} else if (presenceStatus.equals("away")) {
			selectStatus(R.id.ims_status_away_chek);
		} else if (presenceStatus.equals("closed")) {
			selectStatus(R.id.ims_status_offline_chek);
		}

		statusLayout = (LinearLayout) rootView
				.findViewById(R.id.ims_status_layout);
		statusLayout.setOnClickListener(this);

		statusText.setText(TextFormatter.formatText(getActivity(),
				preferences.getString("presence_note", "")));

		// For showing user profile picture starts

		ownerImage = (ImageView) rootView.findViewById(R.id.ownerImage);

		// The view has not been measured yet here, so the height and width passed are both 0.
		String imageFilePath = ProfileImageHelper.getProfileImageFile(this.getActivity(), null)
				.getAbsolutePath();
		Bitmap bmp = ProfileImageHelper.decodeBitmap(
				imageFilePath, ownerImage.getHeight(),
				ownerImage.getWidth());

		// Image fallback order: the saved profile file, then the owner's contact photo, then the
		// placeholder.
		if (bmp != null) {
			ownerImage.setImageBitmap(bmp);

		} else {

			Uri uri = ContactUtils.getOwnerPhotoUri(
					this.getActivity());

			if (uri != null) {
				ownerImage.setImageURI(uri);
			} else {
				ownerImage.setImageResource(R.drawable.pic_phonebook_no_image);
			}
		}

		ImageView uploadImage = (ImageView) rootView
				.findViewById(R.id.upload_image);

		// An empty base URL hides the upload icon; its click listener is still set.
		if (SIPProvider.getStunInfo().profilePictureBaseUrl.isEmpty()) {
			uploadImage.setVisibility(View.GONE);
		}

		uploadImage.setOnClickListener(new UploadImageClickListener(this));

		// Paired with the unregister in onDestroyView().
		LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(uploadReceiver,
				new IntentFilter("uploadComplete"));

		// for showing user profile picture ends

		return rootView;
	}

	/**
	 * Created with the fragment, so the same receiver instance is registered in onCreateView and
	 * unregistered in onDestroyView.
	 */
	private BroadcastReceiver uploadReceiver = new UploadCompleteReceiver(this);

	@Override
	public final void onDestroyView() {
		LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(uploadReceiver);
		super.onDestroyView();
	}

	public final void postStatus() {
		// The note is read from statusText, so a dialog must have written it there before this
		// runs; commit writes both values synchronously before the broadcast goes out.
		this.presenceNote = this.statusText.getText().toString();
		preferences.edit().putString("presence_note", this.presenceNote)
				.putString("presence_status", this.presenceStatus).commit();
		Intent intent = new Intent(
				"com.elvalio.itelmobiledialer.dialerguiintent");
		// Receivers see only the "changestatus" key, with an empty array, and must read the new
		// values from the preferences.
		intent.putExtra("changestatus", new String[0]);
		LocalBroadcastManager.getInstance(this.getActivity()).sendBroadcast(intent);
		this.statusText.setTextKeepState(TextFormatter.formatText(this.getActivity(),
				this.presenceNote));
		Toast.makeText(this.getActivity(), R.string.status_posted, Toast.LENGTH_LONG)
				.show();
	}

	@Override
	public final void onClick(View view) {
		// The status area opens the edit dialog; any other view wired to this listener, the four
		// state boxes, selects that state and posts it.
		switch (view.getId()) {
		case R.id.ims_status_layout:
			AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
			builder.setTitle(R.string.set_status);
			final EditText input = new EditText(this.getActivity());
			input.setText(this.statusText.getText().toString());

			InputFilter[] filters = new InputFilter[1];
			// The note is capped at 500 characters, and the cursor is placed at the end of the
			// current text.
			filters[0] = new InputFilter.LengthFilter(500);
			input.setFilters(filters);

			input.setSelection(input.getText().toString().length());

			builder.setView(input);

			builder.setPositiveButton(R.string.ok_button,
					new StatusOkClickListener(this, input));

			builder.setNegativeButton(R.string.cancel, new StatusCancelClickListener(this));

			builder.create().show();
			break;
		default:
			selectStatus(view.getId());
			postStatus();
			break;
		}
	}

	/**
	 * Maps a box id to its box, stored state string and icon; an unknown id returns without
	 * changing anything.
	 */
	private void selectStatus(int viewId) {
		int iconRes;
		CheckedTextView[] boxes;
		CheckedTextView selected;
		switch (viewId) {
		case R.id.ims_status_available_chek:
			selected = this.availableCheck;
			presenceStatus = "available";
			iconRes = android.R.drawable.presence_online;

			break;
		case R.id.ims_status_busy_chek:
			selected = this.busyCheck;
			presenceStatus = "busy";
			iconRes = android.R.drawable.presence_busy;
			break;
		case R.id.ims_status_away_chek:
			selected = this.awayCheck;
			presenceStatus = "away";
			iconRes = android.R.drawable.presence_away;
			break;
		case R.id.ims_status_offline_chek:
			selected = this.offlineCheck;
			presenceStatus = "closed";
			iconRes = android.R.drawable.presence_offline;
			break;
		default:
			return;
		}
		boxes = new CheckedTextView[] { this.availableCheck,
				this.busyCheck, this.awayCheck, this.offlineCheck };
		// Unticks every other ticked box, then after the last index ticks the chosen one only if
		// it is not already selectedCheck, so tapping the ticked box again keeps it ticked.
		// Example: busy is ticked and away is tapped; busy is toggled off, away is toggled on and
		// becomes selectedCheck.
		for (int j = 0;; j++) {
			if (j >= boxes.length) {
				if (this.selectedCheck != selected) {
					selected.toggle();
					this.selectedCheck = selected;
				}
				this.currentStateText.setText(selected.getText().toString());
				this.currentStateText
						.setCompoundDrawablesWithIntrinsicBounds(0, 0, iconRes, 0);
				return;
			}
			if (boxes[j] == selected)
				continue;
			if (selected.getId() == boxes[j].getId())
				continue;
			if (boxes[j].isChecked()) {
				boxes[j].toggle();
			}
		}

	}

	@Override
	public final void onPause() {
		super.onPause();
		((InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
				statusText.getWindowToken(), 0);
	}

	/**
	 * Set by selectProfileImage; null when the image file could not be created.
	 */
	Uri imageUri;

	@Override
	public final void onActivityResult(int reqCode, int resultCode, Intent data) {
		final int PROFILE_IMAGE_PICK = 100;
		if (reqCode == PROFILE_IMAGE_PICK) {
			if (resultCode == Activity.RESULT_OK) {
				Uri selectedImageUri;

				Log.d("Jdoe", "On activity result");
				// A null intent counts as a camera result, since a camera given EXTRA_OUTPUT may
				// return no data; an intent with the capture action counts as camera, and any
				// other, including a null action, counts as a gallery pick.
				boolean isCamera = true;
				if (data != null) {
					String action = data.getAction();
					isCamera = action == null ? false
							: action
									.equals(MediaStore.ACTION_IMAGE_CAPTURE);
				}

				if (isCamera) {
					selectedImageUri = imageUri;
				} else {
					selectedImageUri = data == null ? null : data
							.getData();

					// For a gallery pick the empty camera file is removed.
					deleteFile(UriPathResolver.getPath(this.getActivity(),
							imageUri));
				}

				Log.d("Jdoe", "Image uri " + selectedImageUri);

				if (selectedImageUri != null) {

					this.imagePath = UriPathResolver.getPath(
							this.getActivity(), selectedImageUri);

					File selectedFile = imagePath == null ? null : new File(imagePath);

					// An unresolvable path or a missing file only shows a toast; nothing is
					// uploaded.
					if (selectedFile == null || !selectedFile.exists()) {

						Toast.makeText(
								this.getActivity(),
								R.string.selected_file_path_could_not_be_resolved,
								Toast.LENGTH_SHORT).show();
					} else {

						ProfileImageHelper phelper = new ProfileImageHelper(
								this.getActivity());

						// Uploads to the STUN info's picture base URL with the stored username and
						// password, and gives ownerImage to the helper.
						String photoUrl = SIPProvider.getStunInfo().profilePictureBaseUrl.toString();
						phelper.uploadProfileImage(photoUrl,
								ownerImage, username, password, imagePath);

					}
				} else {

					Toast.makeText(getActivity(), R.string.no_image_was_selected,
							Toast.LENGTH_SHORT).show();
				}

			} else if (resultCode == Activity.RESULT_CANCELED) {

				// On cancel the toast is shown and the unused camera file deleted; other result
				// codes are ignored.
				Toast.makeText(getActivity(), R.string.no_image_was_selected,
						Toast.LENGTH_SHORT).show();

				deleteFile(UriPathResolver.getPath(
						this.getActivity(), imageUri));
			}
		}
	}

	/**
	 * Returns false when the file was not deleted, or there is no file (a null name); callers
	 * ignore the result.
	 */
	private static boolean deleteFile(String filename) {
		if (filename == null) {
			return false;
		}
		File file = new File(filename);
		return file.delete();
	}

}
