package com.elvalio.itelmobiledialer.topup;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Client of the operator's mobile top-up server: one plain line "TOPUP user password" over TCP,
 * answered by one line, which is returned (null when the server cannot be reached).
 */
public final class TopUpClient {

    static final int TIMEOUT = 10000;

    private TopUpClient() {
    }

    public static String start(String user, String pass, String host, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT);
            socket.setSoTimeout(TIMEOUT);
            Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            out.write("TOPUP " + user + " " + pass + "\n");
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            return in.readLine();
        } catch (IOException e) {
            Log.e("TopUpClient", "Top-up request failed", e);
            return null;
        }
    }
}
