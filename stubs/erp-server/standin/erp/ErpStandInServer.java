// Stand-in of the ERP web server (replaces the real backend at MainActivity.serverUrl): implements every
// endpoint of the shared contract in memory with the plain JDK HTTP server, plus its own /stand-in/ routes.
package standin.erp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ErpStandInServer {
    private static final String API = "/miniapp/api/";
    private static final ZoneId ZONE = ZoneId.of("Asia/Tehran");
    private static final DateTimeFormatter UNTIL = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();

    // State, guarded by this
    private final Set<String> csrfs = new HashSet<>();
    private final Map<String, String> biometricTokens = new HashMap<>(); // token -> device
    private final Map<String, Device> devices = new LinkedHashMap<>(); // notification token -> device
    private final List<Map<String, Object>> events = new ArrayList<>();
    private final List<Map<String, Object>> locations = new ArrayList<>();
    private final Set<String> issuedPayloads = new HashSet<>();
    private final Set<String> usedPayloads = new HashSet<>();
    private final Set<String> subscriptionSkus = new HashSet<>();
    private long windowStart;
    private long windowEnd;
    private double areaLat = 35.6892;
    private double areaLng = 51.3890;
    private double areaRadiusM = 500;

    private static final class Device {
        String fcmToken = "";
        boolean active;
        final Set<Long> buckets = new HashSet<>();
    }

    private record Reply(int code, Map<String, Object> body) {
    }

    private ErpStandInServer(int port) throws IOException {
        long now = System.currentTimeMillis();
        windowStart = now - 3_600_000L;
        windowEnd = now + 8 * 3_600_000L;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static ErpStandInServer start(int port) {
        try {
            return new ErpStandInServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the ERP stand-in on port " + port, e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) {
        ErpStandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println(s.url());
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.equals("/stand-in/state") && method.equals("GET")) {
                reply = state();
            } else if (!method.equals("POST")) {
                reply = error(405, "method_not_allowed");
            } else {
                String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Object parsed = text.isBlank() ? new LinkedHashMap<String, Object>() : Json.parse(text);
                if (!(parsed instanceof Map)) {
                    reply = error(400, "invalid_json");
                } else {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> body = (Map<String, Object>) parsed;
                    String csrf = ex.getRequestHeaders().getFirst("X-CSRF-Token");
                    reply = route(path, body, csrf == null ? "" : csrf);
                }
            }
        } catch (IllegalArgumentException e) {
            reply = error(400, "invalid_json");
        } catch (RuntimeException e) {
            reply = error(500, String.valueOf(e));
        }
        byte[] out = Json.write(reply.body()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.code(), out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized Reply route(String path, Map<String, Object> body, String csrf) {
        switch (path) {
            case "/stand-in/session": {
                String token = randomHex(32);
                csrfs.add(token);
                return ok("csrf", token);
            }
            case "/stand-in/events": {
                Map<String, Object> event = new LinkedHashMap<>();
                event.put("id", (long) events.size() + 1);
                event.put("title", str(body, "title"));
                event.put("body", str(body, "body"));
                event.put("target_url", str(body, "target_url"));
                events.add(event);
                return ok("id", event.get("id"));
            }
            case "/stand-in/settings":
                windowStart = (long) num(body, "window_start", windowStart);
                windowEnd = (long) num(body, "window_end", windowEnd);
                areaLat = num(body, "area_lat", areaLat);
                areaLng = num(body, "area_lng", areaLng);
                areaRadiusM = num(body, "area_radius_m", areaRadiusM);
                if (body.get("subscription_skus") instanceof List<?> skus) {
                    subscriptionSkus.clear();
                    for (Object sku : skus) subscriptionSkus.add(String.valueOf(sku));
                }
                return ok();
            case "/stand-in/state":
                return state();
            case "/stand-in/revoke":
                devices.remove(str(body, "token"));
                biometricTokens.remove(str(body, "token"));
                return ok();
            case API + "biometric-enroll.php": {
                if (!csrfs.contains(csrf)) return error(403, "invalid_csrf");
                String token = randomHex(32);
                biometricTokens.put(token, str(body, "device"));
                return ok("token", token, "user_label", "کاربر آزمایشی");
            }
            case API + "notification-enroll.php": {
                if (!csrfs.contains(csrf)) return error(403, "invalid_csrf");
                String token = randomHex(32);
                devices.put(token, new Device());
                return ok("token", token);
            }
            case API + "biometric-login.php": {
                String device = biometricTokens.remove(str(body, "token"));
                if (device == null) return error(401, "invalid_token");
                String token = randomHex(32);
                biometricTokens.put(token, device);
                return ok("token", token, "user_label", "کاربر آزمایشی", "home_url", "/miniapp/dashboard.php?vertical=cafe");
            }
            case API + "fcm-register.php": {
                Device d = devices.get(str(body, "token"));
                if (d == null) return error(401, "invalid_token");
                d.fcmToken = str(body, "fcm_token");
                Object active = body.get("active");
                d.active = Boolean.TRUE.equals(active) || (active instanceof Number && ((Number) active).intValue() != 0)
                        || "1".equals(active) || "true".equals(active);
                return ok();
            }
            case API + "notification-events.php": {
                if (!devices.containsKey(str(body, "token"))) return error(401, "invalid_token");
                Double after = num(body, "after_id");
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> e : events) {
                    if ((Long) e.get("id") > (after == null ? 0 : after)) list.add(e);
                }
                return ok("events", list);
            }
            case API + "background-location.php":
                return location(body);
            case API + "purchase-challenge.php": {
                if (!csrfs.contains(csrf)) return error(403, "invalid_csrf");
                String payload = randomHex(24);
                issuedPayloads.add(payload);
                return ok("developer_payload", payload);
            }
            case API + "purchase-verify.php":
                return verify(body, csrf);
            default:
                return error(404, "not_found");
        }
    }

    private Reply location(Map<String, Object> body) {
        Device d = devices.get(str(body, "token"));
        if (d == null) return error(401, "invalid_token");
        String action = str(body, "action");
        if (action.equals("status")) {
            long now = System.currentTimeMillis();
            boolean active = now >= windowStart && now <= windowEnd;
            String until = active ? UNTIL.format(Instant.ofEpochMilli(windowEnd).atZone(ZONE)) : "";
            return ok("tracking_active", active, "tracking_until", until, "shift_title", "شیفت صبح",
                    "skip_reason", active ? "" : "outside_standard_shift");
        }
        if (!action.equals("record")) return error(422, "unknown_action");
        Double lat = num(body, "latitude");
        Double lng = num(body, "longitude");
        Double at = num(body, "recorded_at");
        if (lat == null || lng == null || at == null || Math.abs(lat) > 90 || Math.abs(lng) > 180) {
            return error(422, "malformed_sample");
        }
        long recordedAt = at.longValue();
        long bucket = recordedAt / 600_000L;
        Double accuracy = num(body, "accuracy");
        boolean within = distanceM(lat, lng, areaLat, areaLng) <= areaRadiusM;
        String skip = "";
        boolean duplicate = d.buckets.contains(bucket);
        if (recordedAt < windowStart || recordedAt > windowEnd) {
            skip = "outside_standard_shift";
        } else if (accuracy == null) {
            skip = "missing_accuracy";
        } else if (accuracy > 100) {
            skip = "low_accuracy";
        }
        boolean accepted = !duplicate && skip.isEmpty();
        if (accepted) {
            d.buckets.add(bucket);
            Map<String, Object> sample = new LinkedHashMap<>();
            sample.put("token", str(body, "token"));
            sample.put("latitude", lat);
            sample.put("longitude", lng);
            sample.put("accuracy", accuracy);
            sample.put("recorded_at", recordedAt);
            sample.put("provider", str(body, "provider"));
            sample.put("within_allowed_area", within ? 1 : 0);
            locations.add(sample);
        }
        return ok("accepted", accepted, "duplicate_bucket", duplicate, "skip_reason", skip,
                "within_allowed_area", within ? 1 : 0);
    }

    private Reply verify(Map<String, Object> body, String csrf) {
        if (!csrfs.contains(csrf)) return error(403, "invalid_csrf");
        Object data;
        try {
            data = Json.parse(str(body, "purchase_data"));
        } catch (IllegalArgumentException e) {
            return error(422, "invalid_purchase_data");
        }
        if (!(data instanceof Map)) return error(422, "invalid_purchase_data");
        Map<?, ?> purchase = (Map<?, ?>) data;
        String payload = String.valueOf(purchase.get("developerPayload"));
        if (!issuedPayloads.contains(payload) || usedPayloads.contains(payload)) {
            return error(422, "invalid_payload");
        }
        if (!str(body, "product_sku").equals(purchase.get("productId"))) return error(422, "product_mismatch");
        usedPayloads.add(payload);
        // Subscriptions stay owned in the store: the server asks to consume the other products only.
        return ok("consume", !subscriptionSkus.contains(str(body, "product_sku")));
    }

    private synchronized Reply state() {
        Map<String, Object> fcm = new LinkedHashMap<>();
        for (Map.Entry<String, Device> e : devices.entrySet()) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("fcm_token", e.getValue().fcmToken);
            entry.put("active", e.getValue().active);
            fcm.put(e.getKey(), entry);
        }
        return ok("fcm", fcm, "locations", new ArrayList<>(locations), "used_payloads", usedPayloads.size(),
                "issued_payloads", issuedPayloads.size(), "events", events.size(),
                "biometric_tokens", biometricTokens.size(), "window_start", windowStart, "window_end", windowEnd);
    }

    private static double distanceM(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6_371_000.0 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String str(Map<String, Object> body, String key) {
        Object v = body.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    private static double num(Map<String, Object> body, String key, double fallback) {
        Double v = num(body, key);
        return v == null ? fallback : v;
    }

    /** A number or numeric string, else null. */
    private static Double num(Map<String, Object> body, String key) {
        Object v = body.get(key);
        try {
            double d = v instanceof Number ? ((Number) v).doubleValue() : v instanceof String ? Double.parseDouble((String) v) : Double.NaN;
            return Double.isFinite(d) ? d : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Reply ok(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ok", true);
        for (int i = 0; i < pairs.length; i += 2) m.put((String) pairs[i], pairs[i + 1]);
        return new Reply(200, m);
    }

    private static Reply error(int code, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ok", false);
        m.put("error", message);
        return new Reply(code, m);
    }

    /** Tiny JSON reader/writer: objects as LinkedHashMap, arrays as List, numbers as Long or Double. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            p.ws();
            if (p.i != text.length()) throw new IllegalArgumentException("Trailing text at " + p.i);
            return v;
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private char next() {
            if (i >= s.length()) throw new IllegalArgumentException("Unexpected end");
            return s.charAt(i++);
        }

        private Object word(String word, Object value) {
            i += word.length();
            return value;
        }

        private Object value() {
            ws();
            if (i >= s.length()) throw new IllegalArgumentException("Unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                ws();
                if (s.startsWith("}", i)) { i++; return m; }
                do {
                    ws();
                    if (next() != '"') throw new IllegalArgumentException("Expected key at " + (i - 1));
                    String key = string();
                    ws();
                    if (next() != ':') throw new IllegalArgumentException("Expected : at " + (i - 1));
                    m.put(key, value());
                    ws();
                    c = next();
                } while (c == ',');
                if (c != '}') throw new IllegalArgumentException("Expected } at " + (i - 1));
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                ws();
                if (s.startsWith("]", i)) { i++; return l; }
                do {
                    l.add(value());
                    ws();
                    c = next();
                } while (c == ',');
                if (c != ']') throw new IllegalArgumentException("Expected ] at " + (i - 1));
                return l;
            }
            if (c == '"') { i++; return string(); }
            if (s.startsWith("true", i)) return word("true", Boolean.TRUE);
            if (s.startsWith("false", i)) return word("false", Boolean.FALSE);
            if (s.startsWith("null", i)) return word("null", null);
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            try {
                if (n.matches("-?\\d+")) return Long.parseLong(n);
                return Double.parseDouble(n);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Bad value at " + start);
            }
        }

        private String string() {
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = next();
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                c = next();
                switch (c) {
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u':
                        if (i + 4 > s.length()) throw new IllegalArgumentException("Bad escape");
                        sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    default: sb.append(c);
                }
            }
        }

        static String write(Object v) {
            StringBuilder sb = new StringBuilder();
            write(v, sb);
            return sb.toString();
        }

        private static void write(Object v, StringBuilder sb) {
            if (v == null) {
                sb.append("null");
            } else if (v instanceof Map) {
                sb.append('{');
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    write(String.valueOf(e.getKey()), sb.append(sb.charAt(sb.length() - 1) == '{' ? "" : ","));
                    write(e.getValue(), sb.append(':'));
                }
                sb.append('}');
            } else if (v instanceof List) {
                sb.append('[');
                for (Object o : (List<?>) v) write(o, sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ","));
                sb.append(']');
            } else if (v instanceof Number || v instanceof Boolean) {
                sb.append(v);
            } else {
                String str = v.toString();
                sb.append('"');
                for (int k = 0; k < str.length(); k++) {
                    char c = str.charAt(k);
                    if (c == '"' || c == '\\') sb.append('\\').append(c);
                    else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
                sb.append('"');
            }
        }
    }
}
