/*
 * Stand-in for the merchant's order-query server that CheckTradeNo asks.
 * On 127.0.0.1 at a free port it answers GET /orderquery/android?order=NO with {"status":"1"}
 * for an order marked paid by markPaid, and {"status":"0"} for any other.
 */
package com.calvelia.paysdk.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class OrderQueryServer {
    private final HttpServer server;
    private final Set<String> paidOrders = ConcurrentHashMap.newKeySet();
    private final AtomicInteger queries = new AtomicInteger();

    public OrderQueryServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/orderquery/android", exchange -> {
            queries.incrementAndGet();
            String order = "";
            String query = exchange.getRequestURI().getRawQuery();
            for (String param : query == null ? new String[0] : query.split("&")) {
                if (param.startsWith("order=")) {
                    order = URLDecoder.decode(param.substring("order=".length()), StandardCharsets.UTF_8);
                }
            }
            byte[] body = ("{\"status\":\"" + (paidOrders.contains(order) ? "1" : "0") + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The query URL, to which CheckTradeNo appends the order number. */
    public String queryUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/orderquery/android?order=";
    }

    public void markPaid(String order) {
        paidOrders.add(order);
    }

    /** How many queries have come in. */
    public int queries() {
        return queries.get();
    }

    public void stop() {
        server.stop(0);
    }
}
