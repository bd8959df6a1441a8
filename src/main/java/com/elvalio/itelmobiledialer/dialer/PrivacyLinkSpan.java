package com.elvalio.itelmobiledialer.dialer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * The privacy-policy link in the settings: opens the operator's policy page in the browser.
 */
final class PrivacyLinkSpan extends ClickableSpan {
    final Context context;
    final String url;

    PrivacyLinkSpan(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    @Override
    public void onClick(View view) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
