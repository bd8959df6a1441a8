/*
 * Sets the contact photo on a CallLogLegacyAdapter row, looking the photo up once per number and
 * keeping it, or null, in the adapter's photo cache.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.graphics.Bitmap;

import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

final class CallLogPhotoTask implements Runnable {
    final CallLogLegacyAdapter adapter;
    final String number;
    final LegacyCallLogRowHolder holder;

    CallLogPhotoTask(CallLogLegacyAdapter adapter,
			String number, LegacyCallLogRowHolder holder) {
        this.adapter = adapter;
        this.number = number;
        this.holder = holder;
    }

    public final void run() {
        Bitmap photo;
        // A stored null counts as a hit, so numbers without a photo are not looked up again.
        if (adapter.photoCache.containsKey(number))
            photo = (Bitmap) adapter.photoCache.get(number);
        else {
            photo = ContactUtils.getContactPhoto(adapter.fragment.getActivity(), number);
            adapter.photoCache.put(number, photo);
        }
        // When there is no photo, the row falls back to the default phonebook image.
        if (photo == null)
            holder.photoView.setImageResource(R.drawable.pic_phonebook_no_image);
        else
            holder.photoView.setImageBitmap(photo);
    }
}
