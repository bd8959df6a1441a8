package com.elvalio.itelmobiledialer.presence;

/**
 * The call being placed, kept for the app's call log. type 0 outgoing, 1 incoming, 2 missed,
 * 3 outgoing through call-through; time in milliseconds.
 */
public final class CallInfo {
    public String number;
    public long time;
    public int type;
}
