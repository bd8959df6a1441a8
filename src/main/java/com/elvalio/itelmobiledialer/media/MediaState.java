package com.elvalio.itelmobiledialer.media;

/**
 * The receive state of the call's RTP stream: 0 until the first packet of a call has arrived
 * (there is no sequence number yet to count gaps from), 1 afterwards.
 */
public final class MediaState {
    public static volatile int state;
}
