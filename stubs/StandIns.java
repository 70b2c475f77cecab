/*
 * Starts two loopback HTTPS servers, each at most once, using the key from the PKCS12 file named
 * by tls: port 443 is handled by prices and port 8443 by S7Plc. prices rereads
 * stubs/tankerkoenig.json on every request and returns the stored entries for the listed ids when
 * the apikey is known. It answers 404 for any path other than /json/prices.php, and 500 with an
 * empty body on any error.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-ins for the servers the app reaches, HTTPS on loopback with tls (stubs/tls.p12, trusted by stubs/trust.p12); run
 * from the project folder, as root. Tankerkönig's prices.php on 127.0.0.1:443 (stubs/hosts points its host here)
 * answers from stubs/tankerkoenig.json; the S7 PLC is S7Plc.
 */
public final class StandIns {
    public static HttpsServer tankerkoenig, s7;
    public static String tls = "stubs/tls.p12";

    public static synchronized void start() throws Exception {
        if (tankerkoenig == null) tankerkoenig = https(443, StandIns::prices);
        if (s7 == null) s7 = https(8443, new S7Plc());
    }

    static void prices(HttpExchange x) throws IOException {
        try {
            JSONObject table = new JSONObject(Files.readString(Path.of("stubs/tankerkoenig.json")));
            Map<String, String> q = new HashMap<>();
            for (String kv : String.valueOf(x.getRequestURI().getRawQuery()).split("&")) {
                String[] p = kv.split("=", 2);
                q.put(p[0], URLDecoder.decode(p.length > 1 ? p[1] : "", StandardCharsets.UTF_8));
            }
            JSONObject res = new JSONObject().put("ok", false).put("message", "apikey nicht gefunden");
            if (table.getJSONObject("keys").has(q.getOrDefault("apikey", ""))) {
                JSONObject prices = new JSONObject();
                for (String id : q.getOrDefault("ids", "").split(",")) {
                    JSONObject st = table.getJSONObject("stations").optJSONObject(id);
                    prices.put(id, st != null ? st : new JSONObject().put("status", "no stations"));
                }
                res = new JSONObject().put("ok", true).put("prices", prices);
            }
            send(x, x.getRequestURI().getPath().equals("/json/prices.php") ? 200 : 404, res.toString());
        } catch (Exception e) {
            send(x, 500, "");
        }
    }

    static HttpsServer https(int port, HttpHandler h) throws Exception {
        char[] pw = "standin".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(tls)) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ctx));
        s.createContext("/", h);
        s.start();
        return s;
    }

    static void send(HttpExchange x, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(code, b.length);
        x.getResponseBody().write(b);
        x.close();
    }
}
