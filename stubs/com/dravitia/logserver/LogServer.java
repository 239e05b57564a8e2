/*
 * Stand-in for our log server, which can't be had here: it takes the reports that LogHelper
 * POSTs, keeps them in order and prints each one. Runs alone (java stubs/com/dravitia/logserver/
 * LogServer.java PORT) or in-process, started by the launcher and the tests.
 */
package com.dravitia.logserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class LogServer implements HttpHandler {
    private final HttpServer mServer;
    private final List<String> mReports = new ArrayList<>();

    public LogServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this);
        mServer.start();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String report = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("[LogServer] " + exchange.getRequestURI() + " " + report);
        synchronized (this) {
            mReports.add(report);
            notifyAll();
        }
        byte[] answer = "ok".getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** The reports received so far, once there are at least count of them or timeoutMs has passed. */
    public synchronized List<String> await(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (mReports.size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return new ArrayList<>(mReports);
    }

    public synchronized void clear() {
        mReports.clear();
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        new LogServer(port);
        System.out.println("[LogServer] listening on 127.0.0.1:" + port);
    }
}
