package com.elvalio.stubs;

import static com.elvalio.itelmobiledialer.mobilemoney.TransferResultHandler.FAILED;
import static com.elvalio.itelmobiledialer.mobilemoney.TransferResultHandler.OK;
import static com.elvalio.itelmobiledialer.mobilemoney.TransferResultHandler.fields;
import static com.elvalio.itelmobiledialer.mobilemoney.TransferResultHandler.line;
import static com.elvalio.itelmobiledialer.sms.SmsLine.SMS;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * STAND-IN for the operator's SMS server, started by {@link OperatorServer}. Not part of the app.
 * It takes the app's SMS requests (sms.SmsLine) over TCP on the loopback address, on a free port
 * that provisioning gives as smsServerPort, and keeps each SMS that an account of the switch sends
 * with its password, as "sender to recipient: text"; the phone network beyond it is not here.
 */
final class SmsServer extends LoopbackServer {

    private final Function<String, String> passwords;
    private final List<String> kept = new ArrayList<String>();

    /** passwords: the password of each account of the switch as it stands, null for none. */
    SmsServer(Function<String, String> passwords) {
        super(0, "sms");
        this.passwords = passwords;
    }

    /** The SMS taken so far, in order. */
    synchronized List<String> kept() {
        return new ArrayList<String>(kept);
    }

    @Override
    void serve(Socket client) {
        try (Socket s = client;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8)) {
            for (String request; (request = in.readLine()) != null; ) {
                out.write(take(fields(request)) + "\n");
                out.flush();
            }
        } catch (IOException e) {
            // client gone
        }
    }

    private synchronized String take(String[] f) {
        if (f.length != 5 || !f[0].equals(SMS)) {
            return line(FAILED, "Not an SMS request");
        } else if (!f[2].equals(passwords.apply(f[1]))) {
            return line(FAILED, "Wrong account or password");
        }
        kept.add(f[1] + " to " + f[3] + ": " + f[4]);
        System.out.println("[operator] SMS " + kept.get(kept.size() - 1));
        return OK;
    }
}
