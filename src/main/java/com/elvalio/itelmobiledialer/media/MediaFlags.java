package com.elvalio.itelmobiledialer.media;

/**
 * Flags of the call's media. With {@link #MUTED} set the sender sends silence instead of the
 * microphone.
 */
public final class MediaFlags {
    public static final int MUTED = 1;
    public static volatile int flags;
}
