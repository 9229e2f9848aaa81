// Stand-in for the bellatix.com notes web service used by OnlineSync: a small local HTTPS server
// keeping notes in memory, not the real service.
package com.bellatix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class NotesServer {

    private static final class StoredNote {
        String eContent;
        String hash;
        int version;
    }

    private final Map<String, StoredNote> notes = new HashMap<>();
    private final HttpsServer server;

    public NotesServer(String keystorePath, String password, int port)
            throws IOException, GeneralSecurityException {
        char[] pass = password.toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystorePath)) {
            keyStore.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, pass);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "https://127.0.0.1:" + getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String key = exchange.getRequestURI().getPath().toLowerCase();
            String method = exchange.getRequestMethod();
            if ("GET".equals(method)) {
                Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
                if (!"getJSON".equals(query.get("action"))) {
                    exchange.sendResponseHeaders(400, -1);
                    return;
                }
                String eContent;
                int version;
                boolean isNew;
                synchronized (notes) {
                    StoredNote note = notes.get(key);
                    isNew = note == null;
                    eContent = isNew ? "" : note.eContent;
                    version = isNew ? 0 : note.version;
                }
                send(exchange, "{\"eContent\":\"" + escape(eContent) + "\",\"currentDBVersion\":" + version
                        + ",\"expectedDBVersion\":" + (version + 1) + ",\"isNew\":" + isNew + "}");
            } else if ("POST".equals(method)) {
                String body;
                try (InputStream in = exchange.getRequestBody()) {
                    body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                Map<String, String> form = parseForm(body);
                if (!"save".equals(form.get("action"))) {
                    exchange.sendResponseHeaders(400, -1);
                    return;
                }
                String initHash = form.get("initHashContent");
                boolean saved = false;
                synchronized (notes) {
                    StoredNote note = notes.get(key);
                    String heldHash = note == null ? "" : note.hash;
                    if (heldHash.equals(initHash)) {
                        if (note == null) {
                            note = new StoredNote();
                            notes.put(key, note);
                        }
                        note.eContent = form.getOrDefault("encryptedContent", "");
                        note.hash = form.getOrDefault("currentHashContent", "");
                        note.version = note.version + 1;
                        saved = true;
                    }
                }
                send(exchange, saved ? "{\"status\":\"success\"}" : "{\"status\":\"modified\"}");
            } else {
                exchange.sendResponseHeaders(400, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> values = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return values;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.putIfAbsent(URLDecoder.decode(name, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    private static String escape(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static void send(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: NotesServer <keystore.p12> <password> <port>");
            System.exit(2);
        }
        NotesServer server = new NotesServer(args[0], args[1], Integer.parseInt(args[2]));
        server.start();
        System.out.println(server.getBaseUrl());
    }
}
