package it.fendanex.mycity.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Stand-in for the app's API server, which can't be had here: serves api.API on loopback from
 * stubs/api-data.json, keeping users, tokens (token -> e-mail or "") and policies in memory.
 * start() points Env.BASE_URL at it (system property mycity.api).
 */
public class APIServer {

    private static HttpServer server;
    private static int port;
    private static JsonObject data;
    private static final Map<String, JsonObject> users = new HashMap<>();
    private static final Map<String, String> tokens = new HashMap<>();

    public static synchronized void start() throws IOException {
        if (server != null)
            return;
        if (data == null) {
            data = JsonParser.parseString(Files.readString(Path.of("stubs/api-data.json"))).getAsJsonObject();
            for (JsonElement user : data.getAsJsonArray("users"))
                users.put(user.getAsJsonObject().get("email").getAsString(), user.getAsJsonObject());
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", APIServer::handle);
        server.start();
        port = server.getAddress().getPort();
        System.setProperty("mycity.api", "http://127.0.0.1:" + port + "/");
    }

    public static synchronized void stop() {
        server.stop(0);
        server = null;
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] pair = field.split("=", 2);
            form.put(pair[0], pair.length < 2 ? "" : URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = authorization == null ? null : authorization.substring("Bearer ".length());
        String caller = tokens.get(token);
        JsonObject user = users.get(form.get("email"));
        String path = exchange.getRequestURI().getPath();
        JsonObject body = new JsonObject();
        if (path.equals("/cities")) {
            send(exchange, 200, data.get("cities"));
        } else if (path.equals("/token")) {
            String issued = UUID.randomUUID().toString();
            tokens.put(issued, caller == null ? "" : caller);
            body.addProperty("token", issued);
            send(exchange, 200, body);
        } else if (path.equals("/policy")) {
            if (caller == null || caller.isEmpty()) {
                error(exchange, 401, "Accesso richiesto per accettare l'informativa");
                return;
            }
            boolean accepted = Boolean.parseBoolean(form.get("accepted"));
            if (accepted)
                users.get(caller).addProperty("user_policy_last_acceptance", DateTime.now(DateTimeZone.UTC).toString());
            body.addProperty("success", accepted);
            send(exchange, 200, body);
        } else if (path.equals("/register") && user != null) {
            error(exchange, 409, "E-mail già registrata");
        } else if (path.equals("/login") && user == null) {
            error(exchange, 404, "Utente non trovato");
        } else if (path.equals("/login") && !user.get("password").getAsString().equals(form.get("password"))) {
            error(exchange, 401, "Password errata");
        } else if (!path.equals("/login") && !path.equals("/register")) {
            error(exchange, 404, "Risorsa non trovata");
        } else {
            if (user == null) {
                user = new JsonObject();
                for (String key : new String[]{"name", "email", "password"})
                    user.addProperty(key, form.get(key));
                users.put(form.get("email"), user);
            }
            if (caller != null)
                tokens.put(token, form.get("email"));
            body = user.deepCopy();
            body.remove("password");
            send(exchange, 200, body);
        }
    }

    private static void error(HttpExchange exchange, int code, String message) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("message", message);
        send(exchange, code, body);
    }

    private static void send(HttpExchange exchange, int code, JsonElement body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
