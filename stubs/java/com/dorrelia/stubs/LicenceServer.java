/*
 * STAND-IN for the licence server that com.dorrelia.api.ConnectionService asks to verify, evaluate
 * and activate licence keys; the real server cannot be had. This one REFUSES every request, with
 * its reason in the answer. It listens on loopback only.
 * Protocol (ConnectionService's): POST /verify, /evaluate or /activate with the form key=<key>;
 * the answer is text lines result=REFUSED, message=<reason>, status=<LicenseStatus string form>.
 * Run: java stubs/java/com/dorrelia/stubs/LicenceServer.java [port]   (default 18080)
 */
package com.dorrelia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class LicenceServer {
    private final HttpServer server;

    /** Starts the server on loopback; port 0 takes a free port. */
    public LicenceServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::refuse);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void refuse(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        String action = exchange.getRequestURI().getPath().replace("/", "");
        byte[] answer = ("result=REFUSED\n"
                + "message=The licence server refuses " + action + ": this server grants no licence.\n"
                + "status=INVALID;UNDEFINED;0;0;XN\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    public static void main(String[] args) throws IOException {
        LicenceServer s = new LicenceServer(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("Licence server stand-in (refuses every request) on http://127.0.0.1:" + s.getPort());
    }
}
