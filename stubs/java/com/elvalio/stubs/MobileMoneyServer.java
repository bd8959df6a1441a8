package com.elvalio.stubs;

import static com.elvalio.itelmobiledialer.mobilemoney.TransferResultHandler.AMOUNT;
import static com.elvalio.itelmobiledialer.mobilemoney.TransferResultHandler.BANKS;
import static com.elvalio.itelmobiledialer.mobilemoney.TransferResultHandler.COUNTRIES;
import static com.elvalio.itelmobiledialer.mobilemoney.TransferResultHandler.FAILED;
import static com.elvalio.itelmobiledialer.mobilemoney.TransferResultHandler.LOGIN;
import static com.elvalio.itelmobiledialer.mobilemoney.TransferResultHandler.OK;
import static com.elvalio.itelmobiledialer.mobilemoney.TransferResultHandler.TRANSFER;
import static com.elvalio.itelmobiledialer.mobilemoney.TransferResultHandler.fields;
import static com.elvalio.itelmobiledialer.mobilemoney.TransferResultHandler.line;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * STAND-IN for the operator's mobile money server, started by {@link OperatorServer}. Not part of
 * the app. It speaks the app's own line format (mobilemoney.TransferResultHandler) over TCP on the
 * loopback address. A dialer login needs the password of an account of the switch as it stands
 * (sign-up's included), and so does a transfer. It keeps its own data: a wallet per account in USD,
 * 100.00 from its first login, the countries it serves with their banks (service types) and account
 * types, and the transfers made. A quote is a 1% fee on the amount plus 0.05 for a notification
 * SMS; a transfer needs the password again and a wallet that covers the total, which it then takes.
 */
public final class MobileMoneyServer extends LoopbackServer {

    static final String CURRENCY = "USD";
    static final BigDecimal SMS_COST = new BigDecimal("0.05");

    /** A country (service) the server transfers to, and its banks with their account types. */
    static final class Country {
        final String name;
        final Map<String, List<String>> banks = new LinkedHashMap<String, List<String>>();

        Country(String name) {
            this.name = name;
        }

        Country bank(String name, String... accountTypes) {
            banks.put(name, Arrays.asList(accountTypes));
            return this;
        }
    }

    private final Function<String, String> passwords;
    private final Map<String, BigDecimal> wallets = new LinkedHashMap<String, BigDecimal>();
    private final Map<Integer, Country> countries = new LinkedHashMap<Integer, Country>();
    private final List<String> transfers = new ArrayList<String>();

    /** passwords: the password of each account of the switch as it stands, null for none. */
    MobileMoneyServer(int port, Function<String, String> passwords) {
        super(port, "money");
        this.passwords = passwords;
        countries.put(880, new Country("Bangladesh").bank("bKash", "Personal", "Agent").bank("Rocket", "Personal"));
        countries.put(254, new Country("Kenya").bank("M-Pesa", "Personal", "Till"));
        countries.put(233, new Country("Ghana").bank("MTN MoMo", "Personal", "Merchant").bank("AirtelTigo", "Personal"));
    }

    /** One client: its requests in order; the session's account once the dialer login is through. */
    @Override
    void serve(Socket client) {
        String user = null;
        try (Socket s = client;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8)) {
            for (String request; (request = in.readLine()) != null; ) {
                String[] f = fields(request);
                String reply;
                if (f[0].equals(LOGIN)) {
                    user = login(f);
                    reply = user != null ? line(LOGIN, OK, CURRENCY) : line(LOGIN, FAILED, "Wrong account or password");
                } else if (user == null) {
                    reply = line(f[0], FAILED, "Not logged in");
                } else {
                    reply = answer(user, f);
                }
                out.write(reply + "\n");
                out.flush();
                if (user == null) {
                    // A refused or missing login ends the session.
                    log("session refused: " + request.split("\t")[0]);
                    return;
                }
            }
        } catch (IOException e) {
            // client gone
        }
    }

    /** The account, given a wallet of 100.00 at its first login, or null for a wrong login. */
    private synchronized String login(String[] f) {
        if (f.length != 3 || !f[2].equals(passwords.apply(f[1]))) {
            return null;
        }
        wallets.putIfAbsent(f[1], new BigDecimal("100.00"));
        return f[1];
    }

    private synchronized String answer(String user, String[] f) {
        switch (f[0]) {
            case COUNTRIES:
                List<String> list = new ArrayList<String>();
                list.add(OK);
                for (Map.Entry<Integer, Country> c : countries.entrySet()) {
                    list.add(String.valueOf(c.getKey()));
                    list.add(c.getValue().name);
                }
                return line(COUNTRIES, list.toArray(new String[0]));
            case BANKS:
                Country country = f.length == 2 ? countryOf(f[1]) : null;
                if (country == null) {
                    return line(BANKS, FAILED, "Unknown country");
                }
                List<String> banks = new ArrayList<String>();
                banks.add(OK);
                for (Map.Entry<String, List<String>> b : country.banks.entrySet()) {
                    banks.add(b.getKey());
                    banks.add(String.join(",", b.getValue()));
                }
                return line(BANKS, banks.toArray(new String[0]));
            case AMOUNT:
                String[] t = f.length == 7 ? Arrays.copyOfRange(f, 1, 7) : null;
                String why = refusal(user, t);
                if (why != null) {
                    return line(AMOUNT, FAILED, why);
                }
                String[] q = quote(user, t);
                return line(AMOUNT, OK, q[0], q[1], q[2]);
            case TRANSFER:
                if (f.length != 8 || !f[1].equals(passwords.apply(user))) {
                    return line(TRANSFER, FAILED, "Wrong password");
                }
                t = Arrays.copyOfRange(f, 2, 8);
                why = refusal(user, t);
                if (why != null) {
                    return line(TRANSFER, FAILED, why);
                }
                wallets.put(user, wallets.get(user).subtract(total(t)));
                transfers.add(user + " " + String.join(" ", t));
                String done = "Transaction " + transfers.size() + ": " + t[4] + " " + CURRENCY + " sent to " + t[3]
                        + " (" + t[1] + ", " + t[2] + "). Balance " + wallets.get(user) + " " + CURRENCY + ".";
                log(done);
                return line(TRANSFER, OK, done);
            default:
                return line(f[0], FAILED, "Unknown request");
        }
    }

    private Country countryOf(String id) {
        try {
            return countries.get(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static BigDecimal amountOf(String text) {
        try {
            BigDecimal amount = new BigDecimal(text);
            return amount.signum() > 0 ? amount.setScale(2, RoundingMode.HALF_UP) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** t: countryId, bank, account type, number, amount, notification number. */
    private static BigDecimal total(String[] t) {
        BigDecimal amount = amountOf(t[4]);
        BigDecimal fee = amount.multiply(new BigDecimal("0.01")).setScale(2, RoundingMode.HALF_UP);
        return amount.add(fee).add(t[5].isEmpty() ? BigDecimal.ZERO : SMS_COST);
    }

    /** Why the transfer t cannot be made, or null when it can. */
    private String refusal(String user, String[] t) {
        if (t == null) {
            return "Incomplete request";
        }
        Country country = countryOf(t[0]);
        if (country == null || !country.banks.containsKey(t[1]) || !country.banks.get(t[1]).contains(t[2])) {
            return "Unknown service or account type";
        }
        if (!t[3].matches("\\d{6,15}")) {
            return "Invalid transaction number";
        }
        if (amountOf(t[4]) == null) {
            return "Invalid amount";
        }
        if (total(t).compareTo(wallets.get(user)) > 0) {
            return "Insufficient balance: " + wallets.get(user) + " " + CURRENCY;
        }
        return null;
    }

    /** The total cost, SMS cost and a message for the transfer t, which can be made. */
    private String[] quote(String user, String[] t) {
        BigDecimal total = total(t);
        BigDecimal sms = t[5].isEmpty() ? BigDecimal.ZERO : SMS_COST;
        return new String[]{total + " " + CURRENCY, sms.setScale(2) + " " + CURRENCY,
                "Fee " + total.subtract(amountOf(t[4])).subtract(sms) + " " + CURRENCY + "; balance after the transfer "
                        + wallets.get(user).subtract(total) + " " + CURRENCY + "."};
    }

    private static void log(String text) {
        System.out.println("[money] " + text);
    }
}
