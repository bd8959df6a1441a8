/*
 * Fills the fields from the starting intent. On send, it reads the stored login and the SMS server
 * address and sends one request per recipient on a background thread. Each request opens its own
 * TCP connection. The result shows as a toast on the UI thread, and the screen closes only when
 * every recipient was accepted.
 */
package com.elvalio.itelmobiledialer.sms;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.mobilemoney.TransferResultHandler;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.z_phone.ninefone.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Writes an SMS sent through the operator's SMS server: recipients (extra "to1", several
 * separated by ";" or ","), the text (extra "compose" fills it in). Each recipient is one request
 * of the server's format (SmsLine), answered OK when the server takes it.
 */
public class NewSMSActivity extends Activity {

    EditText toField;
    EditText textField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_sms);
        toField = (EditText) findViewById(R.id.sms_to);
        textField = (EditText) findViewById(R.id.sms_text);
        if (getIntent().getStringExtra("to1") != null) {
            toField.setText(getIntent().getStringExtra("to1"));
        }
        if (getIntent().getStringExtra("compose") != null) {
            textField.setText(getIntent().getStringExtra("compose"));
        }
    }

    public void onSend(View view) {
        // Both separators count, so "a;b,c" gives three recipients; empty pieces from doubled
        // separators are skipped later by the trim check.
        final String[] recipients = toField.getText().toString().split("[;,]");
        // Newlines become spaces because each request must fit on the one line the server reads.
        final String text = textField.getText().toString().replace('\n', ' ').trim();
        final InetSocketAddress server = SIPProvider.getInstance().smsServerAddress;
        SharedPreferences prefs = getSharedPreferences("MobileDialer", MODE_PRIVATE);
        final String user = prefs.getString("username", "");
        final String password = prefs.getString("password", "");
        // A blank text or blank recipient field returns at once, with no toast.
        if (text.length() == 0 || toField.getText().toString().trim().length() == 0) {
            return;
        }
        new Thread(() -> {
            // A missing server address counts as failure before any send. Once sent turns false,
            // the loop still runs but skips every later recipient.
            boolean sent = server != null;
            for (String to : recipients) {
                if (sent && to.trim().length() > 0) {
                    sent = send(server, TransferResultHandler.line(SmsLine.SMS, user, password, to.trim(), text));
                }
            }
            final boolean ok = sent;
            runOnUiThread(() -> {
                Toast.makeText(this, ok ? R.string.sms_sent : R.string.sms_failed_try_again, Toast.LENGTH_LONG).show();
                if (ok) {
                    finish();
                }
            });
        }).start();
    }

    static boolean send(InetSocketAddress server, String line) {
        try (Socket socket = new Socket()) {
            // Connecting and waiting for the reply are each limited to ten seconds; a timeout ends
            // as an IOException and so returns false.
            socket.connect(server, 10000);
            socket.setSoTimeout(10000);
            Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            out.write(line + "\n");
            out.flush();
            String reply = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            // Success needs a reply line whose first field equals OK; a connection closed without
            // a reply gives false.
            return reply != null && TransferResultHandler.fields(reply)[0].equals(TransferResultHandler.OK);
        } catch (IOException e) {
            return false;
        }
    }
}
