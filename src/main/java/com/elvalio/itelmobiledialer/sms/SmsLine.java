package com.elvalio.itelmobiledialer.sms;

/**
 * The operator's SMS server's wire format, for the app (NewSMSActivity) and the operator
 * stand-in: the mobile money server's line of tab-separated fields (mobilemoney.TransferResultHandler),
 * over TCP, one request a recipient, "SMS user password recipient text", answered by one line,
 * "OK" when the server takes the SMS, else "FAILED" and a message. A recipient is one field, spaces
 * and all ("+1 (555) 010-0001").
 */
public final class SmsLine {

    public static final String SMS = "SMS";

    private SmsLine() {
    }
}
