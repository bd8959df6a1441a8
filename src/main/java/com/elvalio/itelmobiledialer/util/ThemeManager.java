package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

/**
 * The app's look: the icon shown in dialogs and the screen background image.
 */
public final class ThemeManager {
    private static ThemeManager instance;
    private final int iconResId = R.drawable.icon;
    private final int backgroundResId = R.drawable.signup_background;

    private ThemeManager() {
    }

    public static synchronized ThemeManager getInstance(Context context) {
        if (instance == null) {
            instance = new ThemeManager();
        }
        return instance;
    }

    /**
     * Drawable id of the icon dialogs show.
     */
    public int getIcon() {
        return iconResId;
    }

    /**
     * Shows the background image in the view; fill=true crops it to cover the whole view, else
     * the whole image is fitted inside it.
     */
    public void applyBackground(Activity activity, ImageView view, boolean fill) {
        view.setScaleType(fill ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        view.setImageResource(backgroundResId);
    }
}
