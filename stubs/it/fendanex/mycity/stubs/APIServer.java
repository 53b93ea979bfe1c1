package it.fendanex.mycity.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Stand-in for the app's API server, which can't be had here: an HTTP server on loopback serving
 * the calls of it.fendanex.mycity.api.API from stubs/api-data.json. Registered users, issued
 * tokens and accepted policies are kept in memory. A token belongs to the user who signs in or
 * registers with it, and a token refreshed with it keeps that user.
 */
public class APIServer {

    private static HttpServer server;
    private static int port;
    private static JsonObject data;
    private static final Map<String, JsonObject> users = new HashMap<>();
    /**
     * Issued token -> e-mail of its user, "" while nobody signed in with it.
     */
    private static final Map<String, String> tokens = new HashMap<>();

    /**
     * Starts the server, on the port it had before if it ran already, and points Env.BASE_URL at
     * it through the system property mycity.api.
     */
    public static synchronized void start() throws IOException {
        if (server != null)
            return;
        if (data == null) {
            data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/api-data.json")), StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement user : data.getAsJsonArray("users"))
                users.put(user.getAsJsonObject().get("email").getAsString(), user.getAsJsonObject());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", APIServer::handle);
        server.start();
        port = server.getAddress().getPort();
        System.setProperty("mycity.api", "http://127.0.0.1:" + port + "/");
    }

    public static synchronized void stop() {
        if (server != null)
            server.stop(0);
        server = null;
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2)
                form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = authorization == null ? null : authorization.substring("Bearer ".length());
        String caller = tokens.get(token);
        String email = form.get("email");
        JsonObject user = users.get(email);
        switch (exchange.getRequestURI().getPath()) {
            case "/token":
                String issued = UUID.randomUUID().toString();
                tokens.put(issued, caller == null ? "" : caller);
                JsonObject body = new JsonObject();
                body.addProperty("token", issued);
                send(exchange, 200, body);
                return;
            case "/cities":
                send(exchange, 200, data.get("cities"));
                return;
            case "/login":
                if (user == null)
                    error(exchange, 404, "Utente non trovato");
                else if (!user.get("password").getAsString().equals(form.get("password")))
                    error(exchange, 401, "Password errata");
                else
                    signIn(exchange, token, user);
                return;
            case "/register":
                if (user != null) {
                    error(exchange, 409, "E-mail già registrata");
                    return;
                }
                user = new JsonObject();
                user.addProperty("name", form.get("name"));
                user.addProperty("email", email);
                user.addProperty("password", form.get("password"));
                users.put(email, user);
                signIn(exchange, token, user);
                return;
            case "/policy":
                if (caller == null || caller.isEmpty()) {
                    error(exchange, 401, "Accesso richiesto per accettare l'informativa");
                    return;
                }
                boolean accepted = Boolean.parseBoolean(form.get("accepted"));
                if (accepted)
                    users.get(caller).addProperty("user_policy_last_acceptance", DateTime.now(DateTimeZone.UTC).toString());
                JsonObject result = new JsonObject();
                result.addProperty("success", accepted);
                send(exchange, 200, result);
                return;
            default:
                error(exchange, 404, "Risorsa non trovata");
        }
    }

    private static void signIn(HttpExchange exchange, String token, JsonObject user) throws IOException {
        if (tokens.containsKey(token))
            tokens.put(token, user.get("email").getAsString());
        JsonObject shown = user.deepCopy();
        shown.remove("password");
        send(exchange, 200, shown);
    }

    private static void error(HttpExchange exchange, int code, String message) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("message", message);
        send(exchange, code, body);
    }

    private static void send(HttpExchange exchange, int code, JsonElement body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
