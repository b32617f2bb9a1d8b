/*
 * Serves one HTTP context on an ephemeral loopback port, read with port(), and sends POST to
 * upload and any other method to download, closing the exchange whichever way the handler ends.
 * Uploaded bytes and their tokens sit in two concurrent maps under the same content id, while
 * accounts is a plain map filled through addAccount. A download without an accessToken parameter
 * falls back to Basic authentication of a known account.
 */
package com.oblezo.android.pico.contentsharing.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the content-sharing server (the product's own upload service) on 127.0.0.1: an upload
 * (POST end point?name=file.ext, Basic authentication of a known account) is kept under a new content
 * id with the file's extension and a new access token, answered as JSON; a download (GET end
 * point/contentId?accessToken=...) needs that token. Unknown accounts get 401, uploads over the size
 * limit 413, a wrong token 403, an unknown id 404.
 */
public class ContentSharingServer {

    private final HttpServer server;
    private final Map<String, String> accounts = new HashMap<String, String>();
    private final Map<String, byte[]> contents = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
    private final int sizeLimit;

    public ContentSharingServer(String endPoint, int sizeLimit) throws IOException {
        this.sizeLimit = sizeLimit;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(endPoint, this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void addAccount(String user, String password) {
        accounts.put(user, password);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                upload(exchange);
            } else {
                download(exchange);
            }
        } finally {
            exchange.close();
        }
    }

    private boolean authorized(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            return false;
        }
        String[] pair = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        return pair.length == 2 && pair[1].equals(accounts.get(pair[0]));
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        String q = exchange.getRequestURI().getRawQuery();
        if (q != null) {
            for (String p : q.split("&")) {
                String[] kv = p.split("=", 2);
                params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return params;
    }

    private void upload(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            exchange.sendResponseHeaders(401, -1);
            return;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            body.write(buf, 0, n);
        }
        if (body.size() > sizeLimit) {
            exchange.sendResponseHeaders(413, -1);
            return;
        }
        String name = query(exchange).get("name");
        String ext = name != null && name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
        String contentId = UUID.randomUUID() + ext;
        String token = UUID.randomUUID().toString();
        contents.put(contentId, body.toByteArray());
        tokens.put(contentId, token);
        byte[] answer = ("{\"contentId\":\"" + contentId + "\",\"accessToken\":\"" + token + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
    }

    private void download(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String contentId = URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), "UTF-8");
        byte[] data = contents.get(contentId);
        if (data == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        String token = query(exchange).get("accessToken");
        if (token == null ? !authorized(exchange) : !token.equals(tokens.get(contentId))) {
            exchange.sendResponseHeaders(403, -1);
            return;
        }
        exchange.sendResponseHeaders(200, data.length);
        exchange.getResponseBody().write(data);
    }
}
