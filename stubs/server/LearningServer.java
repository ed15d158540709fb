// Stand-in for the learning server (https://learning.example): the JDK's HTTP server on
// 127.0.0.1 at a free port, serving the two calls the app makes. Point the app at it with the
// system property elementedu.server = url().
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LearningServer {
    /** Every JSON body posted to /api/app/logs, in arrival order. */
    public final List<JSONObject> logs = new CopyOnWriteArrayList<>();
    private final JSONObject release;
    private final int lowestSupportedCode;
    private final HttpServer http;

    /**
     * release holds versionName, versionCode, notes and apkUrl; codes below lowestSupportedCode
     * must update.
     */
    public LearningServer(JSONObject release, int lowestSupportedCode) throws IOException {
        this.release = release;
        this.lowestSupportedCode = lowestSupportedCode;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/api/app/version", this::version);
        http.createContext("/api/app/logs", this::log);
        http.start();
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    private void version(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        int code = -1;
        if (query != null) {
            for (String part : query.split("&")) {
                if (part.startsWith("code=")) code = Integer.parseInt(part.substring(5));
            }
        }
        try {
            JSONObject answer = new JSONObject()
                    .put("update", code < release.getInt("versionCode"))
                    .put("force", code < lowestSupportedCode)
                    .put("latest", release);
            send(exchange, 200, answer.toString());
        } catch (JSONException e) {
            send(exchange, 500, "{}");
        }
    }

    private void log(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            logs.add(new JSONObject(body));
        } catch (JSONException e) {
            send(exchange, 400, "{}");
            return;
        }
        send(exchange, 201, "{}");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
