package com.elvalio.itelmobiledialer.util;

/**
 * Whether a screen of the app is in front: screens report resume and pause; the user leaving by
 * the home key (onUserLeave) counts as hidden.
 */
public final class AppVisibilityTracker {

    static volatile boolean visible;

    private AppVisibilityTracker() {
    }

    public static void activityResumed() {
        visible = true;
    }

    public static void activityPaused() {
        visible = false;
    }

    public static void onUserLeave() {
        visible = false;
    }
}
