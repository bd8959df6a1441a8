package com.elvalio.itelmobiledialer.presence;

/**
 * One chat or group message as DialerService stores it through CallLogManager. type 0 is outgoing,
 * 1 incoming; status 200 is delivered or received, -1 sending, 404 failed.
 */
public final class ChatMessage {
    public long date;
    public String number;
    public String groupId;
    public int read;
    public String content;
    public int type;
    public String callId;
    public int status;
}
