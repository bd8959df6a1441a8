package com.elvalio.stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Part of the operator STAND-IN: a TCP server on the loopback address that serves each client on
 * a thread of its own. Its port is the one given, or a free one for 0.
 */
abstract class LoopbackServer {

    private final int port;
    private final String name;
    private ServerSocket server;

    LoopbackServer(int port, String name) {
        this.port = port;
        this.name = name;
    }

    /** One client, until it is gone. */
    abstract void serve(Socket client);

    synchronized void start() throws IOException {
        server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    Thread t = new Thread(() -> serve(client), name + "-client");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, name + "-accept");
        accept.setDaemon(true);
        accept.start();
    }

    synchronized void stop() {
        try {
            server.close();
        } catch (IOException e) {
            // closed anyway
        }
    }

    int getPort() {
        return server.getLocalPort();
    }
}
