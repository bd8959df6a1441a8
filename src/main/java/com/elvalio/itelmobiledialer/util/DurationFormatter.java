package com.elvalio.itelmobiledialer.util;

import android.content.Context;

/**
 * Small text helpers: call durations, joined number lists and the chat bubble padding.
 */
public final class DurationFormatter {
    private DurationFormatter() {
    }

    /**
     * Seconds as "m:ss", or "h:mm:ss" from one hour on, e.g. 75 gives "1:15".
     */
    public static String format(long seconds) {
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long rest = seconds % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, rest);
        }
        return String.format("%d:%02d", minutes, rest);
    }

    /**
     * Call-through calls run over the phone line; their duration is in seconds like the others.
     */
    public static String formatCallThrough(long seconds) {
        return format(seconds);
    }

    /**
     * Joins the parts with the separator, e.g. (";", {"111","222"}) gives "111;222".
     */
    public static String join(String separator, String[] parts) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                builder.append(separator);
            }
            builder.append(parts[i]);
        }
        return builder.toString();
    }

    /**
     * Padding inside a chat bubble: 8dp in pixels.
     */
    public static int getContentPadding(Context context) {
        return (int) (8 * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
