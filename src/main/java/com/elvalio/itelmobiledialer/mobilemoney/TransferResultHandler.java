package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The mobile money server's wire format, written once for the app and the operator stand-in: a
 * request or a reply is one line of tab-separated fields over TCP. A request is the command and its
 * parameters; a reply is the command, OK or FAILED, then its values (or FAILED's message):
 * <pre>
 * LOGIN user password                       LOGIN OK currency
 * COUNTRIES                                 COUNTRIES OK id name id name ...
 * BANKS countryId                           BANKS OK type accountType,accountType type ...
 * AMOUNT countryId type account number amount notificationNumber
 *                                           AMOUNT OK totalCost smsCost message
 * TRANSFER password countryId type account number amount notificationNumber
 *                                           TRANSFER OK message
 * </pre>
 * The app side reads the replies into the controller's and the activity's data, then tells the
 * screens by local broadcast.
 */
public final class TransferResultHandler {
    public static final String LOGIN = "LOGIN";
    public static final String COUNTRIES = "COUNTRIES";
    public static final String BANKS = "BANKS";
    public static final String AMOUNT = "AMOUNT";
    public static final String TRANSFER = "TRANSFER";
    public static final String OK = "OK";
    public static final String FAILED = "FAILED";

    private TransferResultHandler() {
    }

    /** One line of the format (without its end); tabs and line ends inside a field become spaces. */
    public static String line(String command, String... fields) {
        StringBuilder line = new StringBuilder(command);
        for (String field : fields) {
            line.append('\t').append(field == null ? "" : field.replaceAll("[\t\r\n]", " "));
        }
        return line.toString();
    }

    public static String[] fields(String line) {
        return line.split("\t", -1);
    }

    static void sendRequest(Writer connection, String command, String[] parameters) {
        try {
            synchronized (connection) {
                connection.write(line(command, parameters) + "\n");
                connection.flush();
            }
        } catch (IOException e) {
            // The reader sees the broken connection too and reports it.
            Log.w("LogMobileMoney", "send " + command + " failed: " + e);
        }
    }

    /** Reads replies until the connection ends. */
    static void readReplies(Context context, TransferController controller, BufferedReader in) throws IOException {
        for (String reply; (reply = in.readLine()) != null; ) {
            String[] fields = fields(reply);
            Log.v("LogMobileMoney", "reply " + fields[0] + " " + (fields.length > 1 ? fields[1] : ""));
            if (fields.length < 2) {
                continue;
            }
            Intent intent = handleReply(controller, fields, fields[1].equals(OK));
            if (intent != null) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
    }

    /** Stores what the reply tells; returns the broadcast that tells the screens, or null. */
    private static Intent handleReply(TransferController controller, String[] fields, boolean ok) {
        String message = fields.length > 2 ? fields[fields.length - 1] : "";
        switch (fields[0]) {
            case LOGIN:
                if (!ok) {
                    Log.w("LogMobileMoney", "dialer login refused: " + message);
                    return null;
                }
                controller.currency.code = fields[2];
                controller.loggedIn = true;
                return new Intent("login_success_action");
            case COUNTRIES:
                ArrayList<CountryInfo> services = new ArrayList<CountryInfo>();
                for (int i = 2; ok && i + 1 < fields.length; i += 2) {
                    services.add(new CountryInfo(Integer.parseInt(fields[i]), fields[i + 1]));
                }
                controller.services = services;
                return new Intent("counrty_list_action");
            case BANKS:
                ArrayList<String> types = new ArrayList<String>();
                ArrayList<ArrayList<String>> accounts = new ArrayList<ArrayList<String>>();
                for (int i = 2; ok && i + 1 < fields.length; i += 2) {
                    types.add(fields[i]);
                    accounts.add(new ArrayList<String>(Arrays.asList(fields[i + 1].split(","))));
                }
                controller.serviceData.accountTypes = accounts;
                controller.serviceData.serviceTypes = types;
                return new Intent("bank_list_action");
            case AMOUNT:
                if (!ok) {
                    return new Intent("retry_amount_request_action").putExtra("message", message);
                }
                MoneyTransferActivity.transferState.totalCost = fields[2];
                MoneyTransferActivity.transferState.smsCost = fields[3];
                MoneyTransferActivity.transferState.message = fields[4];
                return new Intent("amount_action");
            case TRANSFER:
                return new Intent("money_transfer_action").putExtra("success", ok).putExtra("message", message);
            default:
                return null;
        }
    }
}
