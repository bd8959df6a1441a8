package com.elvalio.itelmobiledialer.util;

/**
 * State of the one VoIP call, kept in SIPProvider.callState: READY when there is no call.
 */
public enum CallState {
    READY, CALLING, INCOMING, CONNECTED
}
