package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the house's S7 PLC web server on localhost:8443 (capacitor.config.json's s7host), HTTPS, self-signed.
 * GET /~web/… serves its web folder web; POST /api/jsonrpc takes a JSON-RPC batch: Api.Login checks the users of
 * stubs/s7.json and returns a fresh token, PlcProgram.Write (token in X-Auth-Token) sets and prints a variable.
 * Error codes: 2 no write rights, 100 login failed, 101 bad token, 200 unknown variable, -32601 unknown method.
 */
public final class S7Plc implements HttpHandler {
    public static Path web = Path.of("stubs/s7web");
    public static final Map<String, Object> vars = new ConcurrentHashMap<>();
    private final JSONObject users;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    S7Plc() throws Exception {
        JSONObject cfg = new JSONObject(Files.readString(Path.of("stubs/s7.json")));
        users = cfg.getJSONObject("users");
        JSONObject v = cfg.getJSONObject("vars");
        for (String k : (Iterable<String>) v::keys) vars.put(k, v.get(k));
    }

    @Override public void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        try {
            if (path.startsWith("/~web/")) {
                StandIns.send(x, 200, Files.readString(web.resolve(path.substring(6))));
                return;
            }
            JSONArray req = new JSONArray(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String user = tokens.get(String.valueOf(x.getRequestHeaders().getFirst("X-Auth-Token")));
            JSONArray res = new JSONArray();
            for (int i = 0; i < req.length(); i++) res.put(call(req.getJSONObject(i), user));
            StandIns.send(x, path.equals("/api/jsonrpc") ? 200 : 404, res.toString());
        } catch (Exception e) {
            // Invalid JSON, or an entry with no method or params, ends the whole batch in an empty
            // 404 here; a JSON-RPC 2.0 server answers these with error objects instead (-32700
            // parse error, -32600 invalid request).
            StandIns.send(x, 404, "");
        }
    }

    private JSONObject call(JSONObject r, String user) throws Exception {
        JSONObject out = new JSONObject().put("jsonrpc", "2.0").put("id", r.opt("id"));
        JSONObject p = r.optJSONObject("params");
        switch (r.getString("method")) {
            case "Api.Login":
                JSONObject u = users.optJSONObject(p.getString("user"));
                if (u == null || !u.getString("password").equals(p.getString("password"))) return error(out, 100, "Login failed");
                String t = UUID.randomUUID().toString();
                tokens.put(t, p.getString("user"));
                return out.put("result", new JSONObject().put("token", t));
            case "PlcProgram.Write":
                if (user == null) return error(out, 101, "Invalid token");
                if (!users.getJSONObject(user).getBoolean("write")) return error(out, 2, "Permission denied");
                if (!vars.containsKey(p.getString("var"))) return error(out, 200, "Address does not exist");
                vars.put(p.getString("var"), p.get("value"));
                System.out.println("SPS: " + p.getString("var") + " = " + p.get("value") + " (" + user + ")");
                return out.put("result", true);
            default:
                return error(out, -32601, "Method not found");
        }
    }

    private static JSONObject error(JSONObject out, int code, String message) throws Exception {
        return out.put("error", new JSONObject().put("code", code).put("message", message));
    }
}
