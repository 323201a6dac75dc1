/*
 * Stand-in for the app's server (it can't be had here): a small working replacement serving over
 * https on this machine what the app calls. Its state is real: items added, resolved or dismissed
 * and bots started or stopped change what the next poll and the event stream say. The runs reach it
 * by settings alone: stubs/hosts (-Djdk.net.hosts.file) maps the server's host to loopback, and the
 * certificate that build/resources.sh makes is in the trust store the runs use.
 *
 * GET /api/events         server-sent events: attention, attention_resolved, bot
 * GET /api/attention      {"mobileDelayMs", "working", "items"} with a Date header
 * POST /api/attention/ID/dismiss
 * Each needs "Authorization: Bearer TOKEN" (else 401) and X-Telronia-Csrf (else 403).
 */
package com.telronia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer {
    private final String token;
    private final HttpsServer server;
    private final Map<String, JSONObject> items = new LinkedHashMap<>();
    private final Set<String> working = new LinkedHashSet<>();
    private final List<OutputStream> streams = new CopyOnWriteArrayList<>();
    private long mobileDelayMs = 12000;

    /** Serves origin (its host and port, 443 by default) to requests carrying this token. */
    public StubServer(String origin, String token) throws Exception {
        this.token = token;
        URI uri = URI.create(origin);
        InetAddress host = InetAddress.getByName(uri.getHost());
        server = HttpsServer.create(new InetSocketAddress(host, uri.getPort() < 0 ? 443 : uri.getPort()), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/api/", this::api);
        server.start();
    }

    private static SSLContext tls() throws Exception {
        char[] password = "telronia".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("telronia.stub.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        return context;
    }

    public void stop() {
        server.stop(0);
        for (OutputStream stream : streams) close(stream);
    }

    public synchronized void setMobileDelayMs(long ms) {
        mobileDelayMs = ms;
    }

    /** Adds an unresolved item (id, title, body, botId, botName, botColor) created now. */
    public synchronized void addItem(JSONObject item) throws Exception {
        item = new JSONObject(item.toString()).put("createdAt", System.currentTimeMillis());
        items.put(item.getString("id"), item);
        send(new JSONObject().put("type", "attention").put("item", item));
    }

    public synchronized void resolve(String... ids) throws Exception {
        JSONArray resolved = new JSONArray();
        for (String id : ids) if (items.remove(id) != null) resolved.put(id);
        if (resolved.length() > 0) send(new JSONObject().put("type", "attention_resolved").put("ids", resolved));
    }

    public synchronized void bot(String botId, boolean running) throws Exception {
        if (running) working.add(botId); else working.remove(botId);
        send(new JSONObject().put("type", "bot").put("botId", botId).put("running", running));
    }

    public synchronized List<String> itemIds() {
        return new ArrayList<>(items.keySet());
    }

    /** How many event streams are open now. */
    public int listeners() {
        return streams.size();
    }

    private synchronized void send(JSONObject event) {
        byte[] bytes = ("data: " + event + "\n\n").getBytes(StandardCharsets.UTF_8);
        for (OutputStream stream : streams) {
            try {
                stream.write(bytes);
                stream.flush();
            } catch (IOException gone) {
                streams.remove(stream);
                close(stream);
            }
        }
    }

    private void api(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            reply(exchange, 401, "text/plain", "unauthorized");
        } else if (exchange.getRequestHeaders().getFirst("X-Telronia-Csrf") == null) {
            reply(exchange, 403, "text/plain", "forbidden");
        } else if (method.equals("GET") && path.equals("/api/events")) {
            exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
            exchange.sendResponseHeaders(200, 0);
            streams.add(exchange.getResponseBody());
        } else if (method.equals("GET") && path.equals("/api/attention")) {
            reply(exchange, 200, "application/json", attention());
        } else if (method.equals("POST") && path.matches("/api/attention/[^/]+/dismiss")) {
            exchange.getRequestBody().readAllBytes();
            try {
                resolve(path.split("/")[3]);
            } catch (Exception e) {
                throw new IOException(e);
            }
            reply(exchange, 200, "application/json", "{}");
        } else {
            reply(exchange, 404, "text/plain", "not found");
        }
    }

    private synchronized String attention() {
        try {
            return new JSONObject().put("mobileDelayMs", mobileDelayMs)
                    .put("working", new JSONArray(working))
                    .put("items", new JSONArray(items.values())).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void close(OutputStream stream) {
        try {
            stream.close();
        } catch (IOException ignored) {
        }
    }
}
