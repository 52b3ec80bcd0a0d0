package com.welbefen.opendoor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the server that issues unlock codes: an HTTP server on 127.0.0.1, on a port that the
 * system picks. Codes are issued to a house number, whose first 4 characters are its building code.
 * A GET whose query names the house (house=...) answers
 * {"status":true,"msg":"ok","data":[{"encryptEstateHouse":"code"},...]} with the codes issued to it,
 * and {"status":false,"msg":"..."} when it has none.
 */
public class CodeServerStandIn implements AutoCloseable {
    private final Map<String, List<String>> codesByHouse = new ConcurrentHashMap<>();
    private final HttpServer server;

    public CodeServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /**
     * Issues to the house a code for a lock that accepts the 17-byte lockCode: the bytes in URL-safe
     * Base64 without padding (23 characters), then the house's building code.
     */
    public String issue(String house, byte[] lockCode) {
        String code = Base64.getUrlEncoder().withoutPadding().encodeToString(lockCode) + house.substring(0, 4);
        codesByHouse.computeIfAbsent(house, h -> new ArrayList<>()).add(code);
        return code;
    }

    /** The address at which the house's codes are asked for. */
    public String url(String house) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/unlockcodes?house=" + house;
    }

    private void answer(HttpExchange exchange) throws IOException {
        String house = null;
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("house=")) {
                house = pair.substring("house=".length());
            }
        }
        List<String> codes = house == null ? null : codesByHouse.get(house);
        StringBuilder body = new StringBuilder();
        if (codes == null) {
            body.append("{\"status\":false,\"msg\":\"no codes issued to this house\"}");
        } else {
            body.append("{\"status\":true,\"msg\":\"ok\",\"data\":[");
            for (int i = 0; i < codes.size(); i++) {
                body.append(i == 0 ? "" : ",").append("{\"encryptEstateHouse\":\"").append(codes.get(i)).append("\"}");
            }
            body.append("]}");
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
