package com.elvalio.itelmobiledialer.sms;

/**
 * The operator's SMS server's wire format, written once for the app (NewSMSActivity) and the
 * operator stand-in: over TCP, one request line of tab-separated fields a recipient,
 * "SMS user password recipient text", answered by one line, "OK" when the server takes the SMS,
 * else "FAILED" and a message. A recipient is one field, spaces and all ("+1 (555) 010-0001").
 */
public final class SmsLine {

    public static final String SMS = "SMS";
    public static final String OK = "OK";
    public static final String FAILED = "FAILED";

    private SmsLine() {
    }

    /** One line of the format (without its end); tabs and line ends inside a field become spaces. */
    public static String line(String command, String... fields) {
        StringBuilder line = new StringBuilder(command);
        for (String field : fields) {
            line.append('\t').append(field.replaceAll("[\t\r\n]", " "));
        }
        return line.toString();
    }

    public static String[] fields(String line) {
        return line.split("\t", -1);
    }
}
