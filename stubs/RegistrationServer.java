/*
 * Stand-in for the app's push registration server, which can't be had here. ServerUtilities POSTs
 * the form fields regId, name and category to /register and /unregister; this server keeps the
 * registrations that it is sent, prints each change and lists them, one a line, on a GET of /.
 *
 * Start: java stubs/RegistrationServer.java [port]   (port 8080 by default)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class RegistrationServer {

    /** Registration id to "name category". */
    private static final Map<String, String> registrations = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/register", exchange -> change(exchange, true));
        server.createContext("/unregister", exchange -> change(exchange, false));
        server.createContext("/", RegistrationServer::list);
        server.start();
        System.out.println("Registration server on http://localhost:" + port + "/");
    }

    private static void change(HttpExchange exchange, boolean register) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "POST only\n");
            return;
        }
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        String regId = form.get("regId");
        if (regId == null || regId.isEmpty()) {
            answer(exchange, 400, "regId missing\n");
            return;
        }
        synchronized (registrations) {
            if (register) {
                registrations.put(regId, form.get("name") + " " + form.get("category"));
            } else {
                registrations.remove(regId);
            }
        }
        System.out.println((register ? "registered " : "unregistered ") + regId + " " + form.get("name")
                + " " + form.get("category"));
        answer(exchange, 200, "OK\n");
    }

    private static void list(HttpExchange exchange) throws IOException {
        StringBuilder text = new StringBuilder();
        synchronized (registrations) {
            for (Map.Entry<String, String> entry : registrations.entrySet()) {
                text.append(entry.getKey()).append(' ').append(entry.getValue()).append('\n');
            }
        }
        answer(exchange, 200, text.toString());
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
