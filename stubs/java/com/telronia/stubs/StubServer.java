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
 *
 * GET /telronia-bundle.json, /telronia-bundle.sig and each file the manifest lists: the web bundle
 * published last, its manifest built from the folder's files and signed with the key it is handed.
 */
package com.telronia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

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
    private File bundle;
    private byte[] manifest;
    private byte[] signature;

    /** Serves origin (its host and port, 443 by default) to requests carrying this token. */
    public StubServer(String origin, String token) throws Exception {
        this.token = token;
        URI uri = URI.create(origin);
        InetAddress host = InetAddress.getByName(uri.getHost());
        server = HttpsServer.create(new InetSocketAddress(host, uri.getPort() < 0 ? 443 : uri.getPort()), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/api/", this::api);
        server.createContext("/", this::bundleFile);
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

    /**
     * Serves the files of folder as bundle version: a format 1 manifest naming keyId, minShell and
     * builtAt, listing each file's path, sha256 and size, signed (ECDSA P-256, SHA-256) with key.
     */
    public synchronized void publish(File folder, String version, String builtAt, int minShell, String keyId,
            PrivateKey key) throws Exception {
        JSONArray files = new JSONArray();
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(folder.toPath())) {
            paths = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        for (Path path : paths) {
            byte[] bytes = Files.readAllBytes(path);
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
            files.put(new JSONObject().put("path", folder.toPath().relativize(path).toString().replace(File.separatorChar, '/'))
                    .put("sha256", hex).put("size", bytes.length));
        }
        manifest = new JSONObject().put("format", 1).put("version", version).put("builtAt", builtAt)
                .put("minShell", minShell).put("entry", "index.html").put("files", files)
                .put("keyId", keyId).put("revokes", new JSONArray()).toString().getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(key);
        signer.update(manifest);
        signature = Base64.getEncoder().encode(signer.sign());
        bundle = folder;
    }

    private void bundleFile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        byte[] body;
        synchronized (this) {
            if (bundle == null || !exchange.getRequestMethod().equals("GET")) {
                body = null;
            } else if (path.equals("telronia-bundle.json")) {
                body = manifest;
            } else if (path.equals("telronia-bundle.sig")) {
                body = signature;
            } else {
                Path file = bundle.toPath().resolve(path).normalize();
                body = file.startsWith(bundle.toPath()) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            }
        }
        exchange.getRequestBody().readAllBytes();
        if (body == null) {
            reply(exchange, 404, "text/plain", "not found");
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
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
