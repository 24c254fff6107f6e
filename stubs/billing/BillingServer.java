// Stand-in for the app's billing server (Brand.apiBase, which is not deployed): a small JDK-only
// HTTP server on this machine's loopback address with only the three calls ShotSetCheckout makes.
// It answers unpaid: every level it reports is "free" and a restore finds no Pro, unless a test's
// own call to markPaid marks a session paid. No payment is taken or checked.
//   java stubs/billing/BillingServer.java [port]      (then run the app with -Dshotset.api=<url>)
package stubs.billing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BillingServer {
    /** One subscription created through /v1/subscriptions, keyed by its session token. */
    private static final class Session {
        final String email;
        final String subscriptionId;
        volatile boolean paid;

        Session(String email, String subscriptionId) {
            this.email = email;
            this.subscriptionId = subscriptionId;
        }
    }

    private final HttpServer server;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final AtomicInteger subscriptions = new AtomicInteger();

    private BillingServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/subscriptions", this::subscribe);
        server.createContext("/v1/entitlement", this::entitlement);
        server.createContext("/v1/restore", this::restore);
        server.start();
    }

    /** Starts the stand-in on [port] (0 picks a free one). */
    public static BillingServer start(int port) throws IOException {
        return new BillingServer(port);
    }

    /** The base URL to give the app as the shotset.api property. */
    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    /** For tests only: marks the session with this token as paid. */
    public void markPaid(String sessionToken) {
        Session session = sessions.get(sessionToken);
        if (session == null) throw new IllegalArgumentException("No session " + sessionToken);
        session.paid = true;
    }

    public void stop() {
        server.stop(0);
    }

    private void subscribe(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String plan = field(body, "plan");
        String email = field(body, "email");
        if (!"POST".equals(exchange.getRequestMethod()) || email == null || email.isBlank()
                || !("monthly".equals(plan) || "yearly".equals(plan))) {
            answer(exchange, 400, "{\"error\":\"plan must be monthly or yearly, with an email\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        Session session = new Session(email, "sub_standin_" + subscriptions.incrementAndGet());
        sessions.put(token, session);
        answer(exchange, 200, "{\"keyId\":\"rzp_test_standin\",\"subscriptionId\":" + quote(session.subscriptionId)
                + ",\"sessionToken\":" + quote(token) + "}");
    }

    private void entitlement(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Session session = header == null ? null : sessions.get(header.replaceFirst("^Bearer ", ""));
        if (session == null) {
            answer(exchange, 401, "{\"error\":\"unknown session\"}");
            return;
        }
        answer(exchange, 200, "{\"level\":" + quote(session.paid ? "pro" : "free") + "}");
    }

    /** The newest subscription of that email; a paid one comes first. */
    private void restore(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String email = field(body, "email");
        Map.Entry<String, Session> found = null;
        for (Map.Entry<String, Session> entry : sessions.entrySet()) {
            Session session = entry.getValue();
            if (session.email.equalsIgnoreCase(email == null ? "" : email)
                    && (found == null || session.paid)) {
                found = entry;
            }
        }
        if (found == null) {
            answer(exchange, 200, "{\"storeAccountId\":null,\"pro\":false,\"sessionToken\":null}");
            return;
        }
        answer(exchange, 200, "{\"storeAccountId\":" + quote(found.getValue().subscriptionId)
                + ",\"pro\":" + found.getValue().paid + ",\"sessionToken\":" + quote(found.getKey()) + "}");
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        BillingServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        System.out.println("Billing stand-in listening on " + server.url());
    }
}
