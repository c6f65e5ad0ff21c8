package autoconfigserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Stand-in for the operator's autoconfiguration server, which cannot be had here: a small HTTP
 * server on loopback. It holds subscriber data from a properties file (number.parameter=value,
 * e.g. "+358401234567.imsi=244051234567890"; "password" makes it ask for a password, the other
 * parameters go into the provisioning document, "PROFILE.key" ones into that named profile's
 * block of it, e.g. "+358401234567.AndroidWFC.network_supports_hold=1"), asks for the number
 * when none is known, sends a one-time code (printed, and readable through lastCode) and checks
 * it, and returns the subscriber's provisioning document. Answers: 200 with the document, or 401
 * with X-Required naming what it needs (msisdn, otp, password), or 403 for an unknown number.
 * Run: java autoconfigserver.AutoconfigServer PORT SUBSCRIBERS_FILE
 */
public final class AutoconfigServer {
    private static final int VALIDITY = 86400;

    private final HttpServer server;
    private final Map<String, Map<String, String>> subscribers = new TreeMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public AutoconfigServer(int port, File subscribersFile) throws IOException {
        Properties data = new Properties();
        try (InputStream in = new FileInputStream(subscribersFile)) {
            data.load(in);
        }
        for (String key : data.stringPropertyNames()) {
            int dot = key.indexOf('.');
            subscribers.computeIfAbsent(key.substring(0, dot), k -> new HashMap<>())
                    .put(key.substring(dot + 1), data.getProperty(key));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The port it listens on (useful when it was started on port 0). */
    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The last one-time code sent to the number, or null. */
    public synchronized String lastCode(String msisdn) {
        return codes.get(msisdn);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String msisdn = query.get("msisdn");
        String token = query.get("token");
        if (token != null && tokens.containsValue(token)) {
            for (Map.Entry<String, String> e : tokens.entrySet()) {
                if (e.getValue().equals(token)) {
                    msisdn = e.getKey();
                }
            }
            answerDocument(exchange, msisdn);
            return;
        }
        if (msisdn == null && query.get("IMSI") != null) {
            for (Map.Entry<String, Map<String, String>> e : subscribers.entrySet()) {
                if (query.get("IMSI").equals(e.getValue().get("imsi"))) {
                    msisdn = e.getKey();
                }
            }
        }
        if (msisdn == null) {
            answer(exchange, 401, "msisdn", "");
        } else if (!subscribers.containsKey(msisdn)) {
            answer(exchange, 403, null, "");
        } else if (query.get("OTP") == null || !query.get("OTP").equals(codes.get(msisdn))) {
            if (query.get("OTP") == null) {
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(msisdn, code);
                System.out.println("One-time code for " + msisdn + ": " + code);
            }
            answer(exchange, 401, "otp", "");
        } else if (subscribers.get(msisdn).containsKey("password")
                && !subscribers.get(msisdn).get("password").equals(query.get("password"))) {
            answer(exchange, 401, "password", "");
        } else {
            answerDocument(exchange, msisdn);
        }
    }

    private void answerDocument(HttpExchange exchange, String msisdn) throws IOException {
        Map<String, String> subscriber = subscribers.get(msisdn);
        String domain = subscriber.getOrDefault("home_network_domain_name", "ims.example.net");
        String token = Long.toHexString(random.nextLong());
        tokens.put(msisdn, token);
        Map<String, String> parms = new TreeMap<>();
        parms.put("version", "1");
        parms.put("validity", String.valueOf(VALIDITY));
        parms.put("token", token);
        parms.put("token_validity", String.valueOf(VALIDITY));
        parms.put("public_user_identity", "sip:" + msisdn + "@" + domain);
        parms.put("private_user_identity", subscriber.getOrDefault("imsi", msisdn) + "@" + domain);
        parms.put("home_network_domain_name", domain);
        parms.putAll(subscriber);
        parms.remove("imsi");
        parms.remove("password");
        StringBuilder doc = new StringBuilder("<?xml version=\"1.0\"?>\n<wap-provisioningdoc version=\"1.1\">\n");
        Map<String, StringBuilder> profiles = new TreeMap<>();
        for (Map.Entry<String, String> e : parms.entrySet()) {
            int dot = e.getKey().indexOf('.');
            StringBuilder to = dot < 0 ? doc : profiles.computeIfAbsent(e.getKey().substring(0, dot), p -> new StringBuilder());
            to.append("  <parm name=\"").append(e.getKey().substring(dot + 1)).append("\" value=\"").append(escape(e.getValue())).append("\"/>\n");
        }
        for (Map.Entry<String, StringBuilder> p : profiles.entrySet()) {
            doc.append("  <characteristic type=\"").append(p.getKey()).append("\">\n").append(p.getValue()).append("  </characteristic>\n");
        }
        answer(exchange, 200, null, doc.append("</wap-provisioningdoc>\n").toString());
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void answer(HttpExchange exchange, int status, String required, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (required != null) {
            exchange.getResponseHeaders().set("X-Required", required);
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        AutoconfigServer server = new AutoconfigServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Autoconfiguration server on http://127.0.0.1:" + server.port() + "/");
    }
}
