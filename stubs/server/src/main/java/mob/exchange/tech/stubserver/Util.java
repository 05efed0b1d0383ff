// Local stand-in of the exchange's servers for this project's tests and start command: small helpers (JSON, time, JWT, TOTP, multipart).
package mob.exchange.tech.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Util {
    static final Gson GSON = new Gson();
    static final SecureRandom RND = new SecureRandom();
    private static final byte[] JWT_KEY = randomBytes(32);
    private static final String B32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    private Util() {}

    /** JSON object from alternating keys and values (String, Number, Boolean, JsonElement or null). */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    static void put(JsonObject o, String k, Object v) {
        if (v == null) o.add(k, null);
        else if (v instanceof JsonElement) o.add(k, (JsonElement) v);
        else if (v instanceof BigDecimal) o.addProperty(k, dec((BigDecimal) v));
        else if (v instanceof Number) o.addProperty(k, (Number) v);
        else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
        else o.addProperty(k, v.toString());
    }

    static JsonArray arr(Iterable<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) a.add(e);
        return a;
    }

    static JsonObject parseObj(String s) {
        try {
            JsonElement e = JsonParser.parseString(s == null || s.isEmpty() ? "{}" : s);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    static String str(JsonObject o, String... keys) {
        for (String k : keys) {
            if (o != null && o.has(k) && !o.get(k).isJsonNull()) {
                JsonElement e = o.get(k);
                return e.isJsonPrimitive() ? e.getAsString() : e.toString();
            }
        }
        return null;
    }

    static BigDecimal num(String s) {
        if (s == null) return null;
        try {
            return new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String dec(BigDecimal d) {
        if (d == null) return null;
        BigDecimal s = d.setScale(10, RoundingMode.HALF_UP).stripTrailingZeros();
        return s.signum() == 0 ? "0" : s.toPlainString();
    }

    static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    /** Parses an ISO time or epoch millis; null when absent or unreadable. */
    static Long parseTime(String s) {
        if (s == null || s.isEmpty()) return null;
        if (s.matches("\\d+")) return Long.parseLong(s);
        for (String p : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd"}) {
            SimpleDateFormat f = new SimpleDateFormat(p, Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return f.parse(s).getTime();
            } catch (Exception ignored) {
                // next pattern
            }
        }
        return null;
    }

    static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        RND.nextBytes(b);
        return b;
    }

    static String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : randomBytes(bytes)) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    // ---- JWT (HS256 with a per-process key) ----

    /** How far the tokens' clock runs ahead of the real one (StubServer.passTime). */
    static long skewMs;

    /** A signed token with sub, typ, iat, exp (seconds, as jwtdecode reads it), jti and an optional ref claim. */
    static String jwt(String sub, String typ, long ttlSeconds, String ref) {
        long now = (System.currentTimeMillis() + skewMs) / 1000;
        JsonObject claims = obj("sub", sub, "typ", typ, "iat", now, "exp", now + ttlSeconds, "jti", hex(8), "ref", ref);
        Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
        String head = enc.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String body = enc.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        return head + "." + body + "." + enc.encodeToString(hmac("HmacSHA256", JWT_KEY, (head + "." + body).getBytes(StandardCharsets.UTF_8)));
    }

    /** Claims of a token this process signed, or null when the signature does not match. Expiry is left to the caller. */
    static JsonObject jwtClaims(String token) {
        if (token == null) return null;
        String[] p = token.trim().split("\\.");
        if (p.length != 3) return null;
        byte[] sig = hmac("HmacSHA256", JWT_KEY, (p[0] + "." + p[1]).getBytes(StandardCharsets.UTF_8));
        if (!Base64.getUrlEncoder().withoutPadding().encodeToString(sig).equals(p[2])) return null;
        try {
            return parseObj(new String(Base64.getUrlDecoder().decode(p[1]), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static boolean expired(JsonObject claims) {
        return claims.get("exp").getAsLong() * 1000 < System.currentTimeMillis() + skewMs;
    }

    static byte[] hmac(String alg, byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance(alg);
            mac.init(new SecretKeySpec(key, alg));
            return mac.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- TOTP per RFC 6238: HmacSHA1, 30 s steps, 6 digits, base32 secret ----

    static String newTotpSecret() {
        byte[] b = randomBytes(20);
        StringBuilder sb = new StringBuilder();
        int buffer = 0, bits = 0;
        for (byte x : b) {
            buffer = (buffer << 8) | (x & 0xff);
            bits += 8;
            while (bits >= 5) {
                sb.append(B32.charAt((buffer >> (bits - 5)) & 31));
                bits -= 5;
            }
        }
        if (bits > 0) sb.append(B32.charAt((buffer << (5 - bits)) & 31));
        return sb.toString();
    }

    static byte[] base32Decode(String s) {
        s = s.replace("=", "").replace(" ", "").toUpperCase(Locale.ROOT);
        ByteBuffer out = ByteBuffer.allocate(s.length() * 5 / 8);
        int buffer = 0, bits = 0;
        for (char c : s.toCharArray()) {
            int v = B32.indexOf(c);
            if (v < 0) throw new IllegalArgumentException("bad base32");
            buffer = (buffer << 5) | v;
            bits += 5;
            if (bits >= 8) {
                out.put((byte) (buffer >> (bits - 8)));
                bits -= 8;
            }
        }
        return out.array();
    }

    static String totp(String secret, long timeMillis) {
        long step = timeMillis / 1000 / 30;
        byte[] h = hmac("HmacSHA1", base32Decode(secret), ByteBuffer.allocate(8).putLong(step).array());
        int off = h[h.length - 1] & 0xf;
        int bin = ((h[off] & 0x7f) << 24) | ((h[off + 1] & 0xff) << 16) | ((h[off + 2] & 0xff) << 8) | (h[off + 3] & 0xff);
        return String.format("%06d", bin % 1_000_000);
    }

    /** Accepts the code of the current 30 s step or of one step either side. */
    static boolean totpValid(String secret, String code) {
        if (secret == null || code == null) return false;
        long now = System.currentTimeMillis();
        for (int i = -1; i <= 1; i++) if (totp(secret, now + i * 30_000L).equals(code.trim())) return true;
        return false;
    }

    // ---- multipart/form-data: the first part's bytes and file name ----

    static String[] multipartFile(String contentType, byte[] body) {
        String latin = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = null;
        if (contentType != null) {
            for (String p : contentType.split(";")) {
                p = p.trim();
                if (p.startsWith("boundary=")) boundary = p.substring(9).replace("\"", "");
            }
        }
        if (boundary == null) return new String[]{"upload.bin", latin};
        int start = latin.indexOf("--" + boundary);
        int headEnd = latin.indexOf("\r\n\r\n", start);
        if (start < 0 || headEnd < 0) return new String[]{"upload.bin", ""};
        String head = latin.substring(start, headEnd);
        int end = latin.indexOf("\r\n--" + boundary, headEnd + 4);
        String data = latin.substring(headEnd + 4, end < 0 ? latin.length() : end);
        String name = "upload.bin";
        int fn = head.indexOf("filename=\"");
        if (fn >= 0) name = head.substring(fn + 10, head.indexOf('"', fn + 10));
        return new String[]{name, data};
    }

    static byte[] latinBytes(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }
}
