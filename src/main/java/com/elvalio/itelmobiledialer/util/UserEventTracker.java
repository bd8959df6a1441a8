/*
 * Holds one tracker per process with the current user and operator, and writes every event as an
 * info log line that carries both.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.util.Log;

/**
 * Records user events (account changes, actions) with the current user and operator, to the log.
 */
public final class UserEventTracker {
    private static UserEventTracker instance;
    /**
     * Both start empty, so events logged before setUser or setOperator show a blank value.
     */
    private String user = "";
    private String operator = "";

    private UserEventTracker() {
    }

    /**
     * The context is not used; the first call creates the only instance.
     */
    public static synchronized UserEventTracker getInstance(Context context) {
        if (instance == null) {
            instance = new UserEventTracker();
        }
        return instance;
    }

    public void setUser(String user) {
        this.user = user;
        logEvent("set_user");
    }

    public void setOperator(String operator) {
        this.operator = operator;
        logEvent("set_operator");
    }

    public void logEvent(String event) {
        Log.i("UserEventTracker", event + " user=" + user + " operator=" + operator);
    }
}
