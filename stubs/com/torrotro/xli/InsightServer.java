// Stand-in for the insight server that XLInsightEndpoint proxies to: a login handing out tokens, and a directory whose files
// its bearers GET, PUT or POST (kept at their path), DELETE and ask OPTIONS of.
package com.torrotro.xli;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class InsightServer {
    private final String contextPath;
    private final String username;
    private final String password;
    private final Path dashboard;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    public InsightServer(int port, String contextPath, String apiPath, String username, String password, Path dashboard) throws IOException {
        this.contextPath = contextPath;
        this.username = username;
        this.password = password;
        this.dashboard = dashboard.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(contextPath + apiPath + "authenticate", this::login);
        server.createContext(contextPath, this::serve);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void login(HttpExchange exchange) throws IOException {
        try {
            JSONObject credentials = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (username.equals(credentials.optString("username")) && password.equals(credentials.optString("password"))) {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                reply(exchange, 200, "application/json", new JSONObject().put("id_token", token).toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
        } catch (JSONException e) {
            // not credentials: refused below
        }
        reply(exchange, 401, "application/json", "{\"AuthenticationException\":\"Bad credentials\"}".getBytes(StandardCharsets.UTF_8));
    }

    private void serve(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ") || !tokens.contains(authorization.substring(7))) {
            reply(exchange, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String below = exchange.getRequestURI().getPath().substring(contextPath.length()).replaceFirst("^/+", "");
        Path file = dashboard.resolve(below).normalize();
        if (!file.startsWith(dashboard)) {
            reply(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        switch (exchange.getRequestMethod()) {
            case "GET":
                if (Files.isDirectory(file)) {
                    file = file.resolve("index.html");
                }
                if (!Files.isRegularFile(file)) {
                    reply(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String type = Files.probeContentType(file);
                reply(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
                return;
            case "PUT":
            case "POST":
                // What is sent is kept at its path, and served again by GET.
                byte[] body = exchange.getRequestBody().readAllBytes();
                Files.createDirectories(file.getParent());
                Files.write(file, body);
                reply(exchange, 200, "application/json", body);
                return;
            case "DELETE":
                if (Files.isRegularFile(file)) {
                    Files.delete(file);
                    reply(exchange, 204, "text/plain", new byte[0]);
                } else {
                    reply(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                }
                return;
            case "OPTIONS":
                exchange.getResponseHeaders().set("Allow", "GET, PUT, POST, DELETE, OPTIONS");
                reply(exchange, 200, "text/plain", new byte[0]);
                return;
            default:
                reply(exchange, 405, "text/plain", "Method not allowed".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Serves the directory given as argument, with the port, paths and user of the plug-in's settings (xl.plugin.xliUI). */
    public static void main(String[] args) throws IOException {
        Config settings = ConfigFactory.load().getConfig("xl.plugin.xliUI");
        new InsightServer(settings.getInt("port"), settings.getString("contextPath"), settings.getString("apiPath"),
                settings.getString("username"), settings.getString("password"), Paths.get(args[0])).start();
    }
}
