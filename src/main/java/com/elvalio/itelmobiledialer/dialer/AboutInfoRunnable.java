/*
 * When run, puts the given text into the info TextView of the given AboutActivity, so a caller can
 * update that view by posting this to a handler.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.TextView;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

final class AboutInfoRunnable implements Runnable {

    final AboutActivity activity;
    final CharSequence text;

    AboutInfoRunnable(AboutActivity activity, CharSequence text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        ((TextView) activity.findViewById(R.id.info)).setText(text);
    }
}
