package com.elvalio.itelmobiledialer.util;

import android.content.Context;

/**
 * Whether a screen of the app is in front: screens report resume and pause; the user leaving by
 * the home key (onUserLeave, activityLeft) counts as hidden.
 */
public final class AppVisibilityTracker {

    private static final AppVisibilityTracker INSTANCE = new AppVisibilityTracker();

    private static volatile boolean visible;

    private AppVisibilityTracker() {
    }

    public static AppVisibilityTracker getInstance(Context context) {
        return INSTANCE;
    }

    public static void activityResumed() {
        visible = true;
    }

    public static void activityPaused() {
        visible = false;
    }

    public static void activityLeft() {
        visible = false;
    }

    public static void onUserLeave() {
        visible = false;
    }

    public void onActivityResumed() {
        activityResumed();
    }
}
