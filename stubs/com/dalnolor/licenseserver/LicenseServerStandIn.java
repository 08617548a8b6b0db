package com.dalnolor.licenseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the licence server that library.licenses talks to: a small HTTP server on the
 * loopback address that refuses every request (403, a JSON error), whatever it asks. It keeps the
 * requests it was sent ("METHOD path client-id") so that a caller can see what came.
 */
public class LicenseServerStandIn {

    private final HttpServer server;
    private final List<String> requests = new ArrayList<>();

    private LicenseServerStandIn(HttpServer server) {
        this.server = server;
    }

    /** Starts a stand-in on a free loopback port. */
    public static LicenseServerStandIn start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        LicenseServerStandIn standIn = new LicenseServerStandIn(server);
        server.createContext("/", standIn::refuse);
        server.start();
        return standIn;
    }

    /** The base URL the app's licence server setting is pointed at. */
    public String baseUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostName() + ":" + server.getAddress().getPort() + "/";
    }

    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    public void stop() {
        server.stop(0);
    }

    private void refuse(HttpExchange exchange) throws IOException {
        synchronized (this) {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath() + " "
                    + exchange.getRequestHeaders().getFirst("x-kwl-client-id"));
        }
        exchange.getRequestBody().readAllBytes();
        byte[] body = "{\"error\":\"licence refused\"}".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(403, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
