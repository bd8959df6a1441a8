/*
 * Sets a call-log row's contact photo, taking it from the adapter's photo cache or looking it up
 * once per number and caching the result, null included.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.graphics.Bitmap;

import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

final class CallLogItemPhotoTask implements Runnable {
	final CallLogAdapter adapter;
	final String number;
	final CallLogRowHolder holder;

	CallLogItemPhotoTask(CallLogAdapter adapter, String number, CallLogRowHolder holder)
	{
		this.adapter = adapter;
		this.number = number;
		this.holder = holder;
	}

	public final void run() {
		Bitmap photo = null;

		if (adapter.photoCache.containsKey(number)) {
			photo = (Bitmap)adapter.photoCache.get(number);
		} else {
			photo = ContactUtils.getContactPhoto(this.adapter.fragment.getActivity(), number);
			adapter.photoCache.put(number, photo);
		}

		// A number with no photo shows the default phonebook image.
		if (photo == null)
			holder.photoView.setImageResource(R.drawable.pic_phonebook_no_image);
		else
			holder.photoView.setImageBitmap(photo);
	}
}
