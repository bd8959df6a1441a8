package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.elvalio.mobiledialer.z_phone.ninefone.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The one client of the operator's mobile money server. Its address ("host:port") is the
 * "money_server" pref, else the money_server string. Holds the connection, the request waiting to
 * go out, and what the replies told (TransferResultHandler reads them on the connection's thread).
 */
final class TransferController {
    /** The request DataLoadTask sends next, and its parameters. */
    static String command;
    static String[] parameters;
    static ProgressDialog progressDialog;
    private static TransferController instance;

    final ServiceData serviceData = new ServiceData();
    final CurrencyInfo currency = new CurrencyInfo();
    /** The countries (services) of the last country list, in the server's order. */
    volatile ArrayList<CountryInfo> services = new ArrayList<CountryInfo>();
    volatile boolean loggedIn;
    private Context context;
    private Socket socket;
    private Writer writer;
    private PrimaryConnectionHolder primaryHolder;
    private SecondaryConnectionHolder secondaryHolder;

    private TransferController() {
    }

    /** The one controller, working in the application context of the latest caller. */
    static synchronized TransferController getInstance(Context context) {
        if (instance == null) {
            instance = new TransferController();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    /** The watchers told when the server ends the connection: before the login and after it. */
    synchronized void setConnectionHolders(PrimaryConnectionHolder primary, SecondaryConnectionHolder secondary) {
        primaryHolder = primary;
        secondaryHolder = secondary;
    }

    synchronized boolean isConnected() {
        return socket != null && !socket.isClosed();
    }

    synchronized Writer getConnection() {
        return writer;
    }

    /** Opens the connection and starts reading its replies; on failure isConnected() stays false. */
    void connect() {
        String address = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString("money_server",
                context.getString(R.string.money_server));
        int colon = address.lastIndexOf(':');
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))), 10000);
            synchronized (this) {
                socket = s;
                writer = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
                loggedIn = false;
            }
        } catch (IOException | RuntimeException e) {
            Log.w("LogMobileMoney", "cannot reach the money server " + address + ": " + e);
            return;
        }
        Thread reader = new Thread(() -> read(s), "money-replies");
        reader.setDaemon(true);
        reader.start();
    }

    /** Drops the connection (the reply awaited is given up); no connection-closed notice. */
    synchronized void stop() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // closed anyway
            }
        }
        loggedIn = false;
    }

    /** The money screen is gone: drop the connection and its watchers. */
    synchronized void close() {
        stop();
        primaryHolder = null;
        secondaryHolder = null;
    }

    /**
     * Reads the connection's replies; when the server or the network ends it (not stop()), tells
     * the watcher of the phase.
     */
    private void read(Socket s) {
        try {
            TransferResultHandler.readReplies(context, this,
                    new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            // ended
        }
        synchronized (this) {
            if (s != socket || s.isClosed()) {
                return;
            }
            boolean afterLogin = loggedIn;
            stop();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (primaryHolder != null) {
                if (afterLogin) {
                    primaryHolder.connectionClosed();
                } else {
                    secondaryHolder.connectionClosed();
                }
            }
        }
    }
}
