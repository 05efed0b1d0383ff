// Local stand-in of the exchange's servers for this project's tests and start command: account backend (/account, /session, /api-key, /kyc).
package mob.exchange.tech.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Iterator;

import mob.exchange.tech.stubserver.StubServer.Req;
import mob.exchange.tech.stubserver.Store.Doc;
import mob.exchange.tech.stubserver.Store.Kyc;
import mob.exchange.tech.stubserver.Store.Totp;
import mob.exchange.tech.stubserver.Store.User;
import okhttp3.mockwebserver.MockResponse;

import static mob.exchange.tech.stubserver.StubServer.ok;
import static mob.exchange.tech.stubserver.Util.obj;
import static mob.exchange.tech.stubserver.Util.str;

/**
 * Errors answer as {code, message}. Every call needs X-API-KEY equal to STUB_API_KEY; signed-in calls take
 * "Authorization: Bearer access_token" (401 when unknown, 421 when expired, so the app refreshes it).
 */
final class AccountRoutes {
    private static final long ACCESS_TTL = Long.getLong("stub.access.ttl", 900L);
    private static final long SESSION_TTL = Long.getLong("stub.session.ttl", 7 * 86400L);
    private static final long MAIL_TTL = 3600L;
    private final Store store;

    /** An answer other than 200, thrown from inside a route. */
    private static final class Fail extends RuntimeException {
        final int code;
        final JsonObject body;

        Fail(int code, String message, Object... extra) {
            super(message);
            this.code = code;
            this.body = obj("code", code, "message", message);
            for (int i = 0; i < extra.length; i += 2) Util.put(body, (String) extra[i], extra[i + 1]);
        }

        Fail(int code, JsonObject body) {
            super(body.toString());
            this.code = code;
            this.body = body;
        }
    }

    AccountRoutes(StubServer s) {
        this.store = s.store;
    }

    MockResponse handle(Req r) {
        try {
            if (!store.apiKey.equals(r.header("X-API-KEY"))) throw new Fail(403, "Invalid api key");
            return route(r, r.method + " " + r.path);
        } catch (Fail f) {
            return StubServer.json(f.code, f.body);
        }
    }

    private static final JsonObject EMPTY = new JsonObject();

    private MockResponse route(Req r, String k) {
        JsonObject b = r.json;
        switch (k) {
            case "POST /account/register": return ok(register(str(b, "email"), str(b, "password")));
            case "GET /account/email/confirm": return ok(confirmEmail(r.q("token")));
            case "POST /account/email/confirm/resend": return ok(resend(str(b, "email")));
            case "POST /account/auth": return ok(login(b));
            case "POST /account/password/reset": return ok(resetPassword(str(b, "email")));
            case "POST /account/password/set": return ok(setPassword(str(b, "token"), str(b, "new_password", "password")));
            case "POST /account/password/update": return ok(updatePassword(bearer(r), str(b, "old_password", "password"), str(b, "new_password")));
            case "POST /account/totp/create": return ok(totpCreate(bearer(r), str(b, "passcode")));
            case "POST /account/totp/activate": return ok(totpActivate(bearer(r), str(b, "otp_id"), str(b, "passcode")));
            case "GET /account/totp/confirm": return ok(totpConfirm(r.q("token"), "totp_confirm"));
            case "GET /account/totp/list": return ok(totpList(bearer(r)));
            case "POST /account/totp/delete": return ok(totpDelete(bearer(r), str(b, "otp_id"), str(b, "passcode")));
            case "GET /account/totp/delete/confirm": return ok(totpConfirm(r.q("token"), "totp_delete"));
            case "POST /api-key": return ok(createApiKey(bearer(r)));
            case "POST /api-key/delete": return ok(deleteApiKey(bearer(r), str(b, "public_key")));
            case "POST /session/access_token/refresh": return ok(refresh(str(b, "session"), null));
            case "POST /session/totp/validate": return ok(refresh(str(b, "session"), str(b, "passcode", "otp")));
            case "POST /session/revoke": return ok(revoke(r));
            default: break;
        }
        if (r.path.startsWith("/kyc/")) return kyc(r, bearer(r));
        throw new Fail(404, "Not found");
    }

    // ---- sign-up, login, password ----

    private JsonObject register(String email, String password) {
        if (email == null || !email.matches("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")) throw new Fail(400, "Invalid format for email");
        if (password == null || password.length() < 8) throw new Fail(400, "Password is too weak");
        User u = store.user(email);
        if (u != null && u.confirmed) throw new Fail(400, "user already exists");
        if (u == null) u = store.newUser(email, password);
        u.password = password;
        store.mail(email, "email_confirm", Util.jwt(email, "email_confirm", MAIL_TTL, null));
        return EMPTY;
    }

    private JsonObject mailClaims(String token, String typ) {
        JsonObject c = Util.jwtClaims(token);
        if (c == null || !typ.equals(str(c, "typ")) || store.user(str(c, "sub")) == null) throw new Fail(400, "invalid token");
        if (Util.expired(c)) throw new Fail(400, "token is expired");
        return c;
    }

    private JsonObject confirmEmail(String token) {
        User u = store.user(str(mailClaims(token, "email_confirm"), "sub"));
        if (u.confirmed) throw new Fail(400, "user already confirmed");
        u.confirmed = true;
        return EMPTY;
    }

    private JsonObject resend(String email) {
        User u = store.user(email);
        if (u == null) throw new Fail(404, "User not found");
        if (u.confirmed) throw new Fail(400, "user already confirmed");
        store.mail(u.email, "email_confirm", Util.jwt(u.email, "email_confirm", MAIL_TTL, null));
        return EMPTY;
    }

    /** A new access token and session; a refresh keeps the session id (sid) so that revoke ends the whole chain. */
    private JsonObject tokens(User u, String sid) {
        if (sid == null) sid = Util.hex(8);
        return obj("access_token", Util.jwt(u.email, "access", ACCESS_TTL, sid), "session", Util.jwt(u.email, "session", SESSION_TTL, sid));
    }

    private JsonObject login(JsonObject b) {
        User u = store.user(str(b, "email"));
        if (u == null) throw new Fail(401, "User not found");
        if (!u.password.equals(str(b, "password"))) throw new Fail(401, "Unauthorised access");
        if (!u.confirmed) throw new Fail(420, "User disabled", "reason", "email_confirm");
        Totp t = u.activeTotp();
        if (t != null) {
            String code = str(b, "otp_code", "otp"), backup = str(b, "otp_backup_password", "backup_otp");
            if (code == null && backup == null) throw new Fail(420, "OTP Required", "reason", "otp_required");
            boolean good = code != null ? Util.totpValid(t.secret, code) : backup.equals(u.backupPassword);
            if (!good) throw new Fail(420, "Check OTP failed");
        }
        return tokens(u, null);
    }

    private JsonObject resetPassword(String email) {
        User u = store.user(email);
        if (u == null) throw new Fail(404, "User not found");
        store.mail(u.email, "password_reset", Util.jwt(u.email, "password_reset", MAIL_TTL, null));
        return EMPTY;
    }

    private JsonObject setPassword(String token, String password) {
        User u = store.user(str(mailClaims(token, "password_reset"), "sub"));
        if (password == null || password.length() < 8) throw new Fail(422, "Password is too weak");
        u.password = password;
        return EMPTY;
    }

    private JsonObject updatePassword(User u, String old, String password) {
        if (!u.password.equals(old)) throw new Fail(400, "wrong old password");
        if (password == null || password.length() < 8) throw new Fail(400, "Password is too weak");
        u.password = password;
        return EMPTY;
    }

    // ---- sessions ----

    private User bearer(Req r) {
        String h = r.header("Authorization");
        JsonObject c = h != null && h.startsWith("Bearer ") ? Util.jwtClaims(h.substring(7)) : null;
        User u = c == null ? null : store.user(str(c, "sub"));
        if (u == null || !"access".equals(str(c, "typ")) || u.revokedSessions.contains(str(c, "ref"))) throw new Fail(401, "Unauthorised access");
        if (Util.expired(c)) throw new Fail(421, "access token is expired");
        return u;
    }

    private JsonObject refresh(String session, String passcode) {
        JsonObject c = Util.jwtClaims(session);
        User u = c == null ? null : store.user(str(c, "sub"));
        if (u == null || !"session".equals(str(c, "typ")) || Util.expired(c) || u.revokedSessions.contains(str(c, "ref"))
                || u.revokedSessions.contains(str(c, "jti")))
            throw new Fail(420, "session is expired");
        if (passcode != null) {
            Totp t = u.activeTotp();
            if (t == null || !Util.totpValid(t.secret, passcode)) throw new Fail(400, "otp is not valid");
        }
        u.revokedSessions.add(str(c, "jti"));
        return tokens(u, str(c, "ref"));
    }

    private JsonObject revoke(Req r) {
        User u = bearer(r);
        String h = r.header("Authorization");
        u.revokedSessions.add(str(Util.jwtClaims(h.substring(7)), "ref"));
        return EMPTY;
    }

    // ---- TOTP ----

    private Totp totp(User u, String id) {
        for (Totp t : u.totps) if (String.valueOf(t.id).equals(id)) return t;
        throw new Fail(404, "otp not found");
    }

    private JsonObject totpCreate(User u, String passcode) {
        Totp active = u.activeTotp();
        if (active != null && !Util.totpValid(active.secret, passcode)) throw new Fail(400, "otp is not valid");
        u.totps.removeIf(t -> t.status.equals("created"));
        Totp t = new Totp();
        t.id = store.nextId();
        t.secret = Util.newTotpSecret();
        t.status = "created";
        t.created = System.currentTimeMillis() / 1000;
        t.name = "Authenticator " + (u.totps.size() + 1);
        u.totps.add(t);
        u.backupPassword = Util.hex(8);
        String link = "otpauth://totp/LocalExchange:" + u.email + "?issuer=LocalExchange&algorithm=SHA1&digits=6&period=30&secret=" + t.secret;
        return obj("backup_password", u.backupPassword, "otp_id", t.id, "otp_link", link);
    }

    private JsonObject totpActivate(User u, String id, String passcode) {
        Totp t = totp(u, id);
        if (!Util.totpValid(t.secret, passcode)) throw new Fail(400, "otp is not valid");
        t.status = "needs email confirmation";
        store.mail(u.email, "totp_confirm", Util.jwt(u.email, "totp_confirm", MAIL_TTL, String.valueOf(t.id)));
        return tokens(u, null);
    }

    private JsonObject totpConfirm(String token, String typ) {
        JsonObject c = mailClaims(token, typ);
        User u = store.user(str(c, "sub"));
        Totp t = totp(u, str(c, "ref"));
        if (typ.equals("totp_delete")) {
            u.totps.remove(t);
        } else {
            for (Totp o : u.totps) if (o != t && o.status.equals("active")) o.status = "replaced";
            u.totps.removeIf(o -> o.status.equals("replaced"));
            t.status = "active";
        }
        return EMPTY;
    }

    private JsonObject totpList(User u) {
        JsonArray a = new JsonArray();
        for (Totp t : u.totps) a.add(obj("created", t.created, "name", t.name, "otp_id", t.id, "status", t.status));
        return obj("data", a);
    }

    private JsonObject totpDelete(User u, String id, String passcode) {
        Totp t = totp(u, id);
        if (!Util.totpValid(t.secret, passcode)) throw new Fail(400, "otp is not valid");
        store.mail(u.email, "totp_delete", Util.jwt(u.email, "totp_delete", MAIL_TTL, String.valueOf(t.id)));
        return EMPTY;
    }

    // ---- API keys ----

    private JsonObject createApiKey(User u) {
        String pub = Util.hex(16), priv = Util.hex(16);
        u.apiKeys.put(pub, priv);
        store.byApiKey.put(pub, u);
        return obj("public_key", pub, "private_key", priv);
    }

    private JsonObject deleteApiKey(User u, String pub) {
        if (pub == null || u.apiKeys.remove(pub) == null) throw new Fail(404, "api key not found");
        store.byApiKey.remove(pub);
        return EMPTY;
    }

    // ---- KYC ----

    private MockResponse kyc(Req r, User u) {
        String k = r.method + " " + r.path;
        if (k.equals("POST /kyc/create")) {
            if (u.kyc == null) u.kyc = new Kyc();
            return ok(EMPTY);
        }
        Kyc y = u.kyc;
        if (y == null) throw new Fail(404, "kyc not found");
        JsonObject b = r.json;
        switch (k) {
            case "GET /kyc/status": return ok(obj("status", y.status, "message", y.message, "request_reason", y.message));
            case "GET /kyc/user": return ok(fields(u, y));
            case "POST /kyc/update": return ok(update(y, b));
            case "POST /kyc/request_verification":
                if (y.status.equals("pending") || y.status.equals("verified")) throw new Fail(400, "verification already requested");
                y.status = "pending";
                return ok(EMPTY);
            case "POST /kyc/reset_rejected_status":
                if (!y.status.equals("rejected") && !y.status.equals("not_yet") && !y.status.equals("information_requested")) throw new Fail(400, "status is not rejected");
                y.status = "initial";
                y.message = "";
                return ok(EMPTY);
            case "POST /kyc/save_mobile_phone": {
                String cc = str(b, "mobile_phone_country_code"), phone = str(b, "mobile_phone");
                if (phone == null || !phone.matches("\\+?[0-9]{5,15}") || cc == null || cc.isEmpty()) throw new Fail(406, "Incorrect phone number");
                y.fields.addProperty("mobile_phone", phone);
                y.fields.addProperty("mobile_phone_country_code", cc);
                y.mobileConfirmed = false;
                y.phoneCode = String.format("%04d", Util.RND.nextInt(10_000));
                store.mail(u.email, "phone_code", y.phoneCode);
                return ok(EMPTY);
            }
            case "POST /kyc/check_mobile_phone":
                if (y.phoneCode == null || !y.phoneCode.equals(str(b, "code"))) throw new Fail(406, "Verification code is incorrect");
                y.mobileConfirmed = true;
                y.phoneCode = null;
                return ok(EMPTY);
            case "POST /kyc/delete_mobile_phone":
                y.fields.remove("mobile_phone");
                y.fields.remove("mobile_phone_country_code");
                y.mobileConfirmed = false;
                return ok(EMPTY);
            case "GET /kyc/documents/user_docs": {
                JsonObject o = obj("identity", new JsonArray(), "selfie", new JsonArray(), "address", new JsonArray());
                for (Doc d : y.docs) o.getAsJsonArray(d.kind).add(docJson(d));
                return ok(o);
            }
            default: break;
        }
        String[] p = r.path.split("/");
        if (p.length == 4 && p[2].equals("documents") && p[3].endsWith("_doc")) {
            String kind = p[3].substring(0, p[3].length() - 4);
            if (!kind.equals("identity") && !kind.equals("selfie") && !kind.equals("address")) throw new Fail(404, "Not found");
            if (r.method.equals("POST")) {
                String[] f = Util.multipartFile(r.contentType, r.body);
                if (f[1].isEmpty()) throw new Fail(422, obj("file", listOf("file is required")));
                Doc d = new Doc();
                d.id = (int) (store.nextId() % 1_000_000_000);
                d.kind = kind;
                d.name = d.id + "_" + f[0];
                d.data = Util.latinBytes(f[1]);
                y.docs.add(d);
                return ok(docJson(d));
            }
            for (Iterator<Doc> it = y.docs.iterator(); it.hasNext(); ) {
                Doc d = it.next();
                if (!d.kind.equals(kind) || !String.valueOf(d.id).equals(r.q("file_id"))) continue;
                if (r.method.equals("DELETE")) {
                    it.remove();
                    return ok(EMPTY);
                }
                return new MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(StubServer.bytes(d.data));
            }
            throw new Fail(404, "file not found");
        }
        throw new Fail(404, "Not found");
    }

    private static JsonArray listOf(String s) {
        JsonArray a = new JsonArray();
        a.add(s);
        return a;
    }

    private static JsonObject docJson(Doc d) {
        return obj("id", d.id, "name", d.name, "size", d.data.length);
    }

    private static final String[] KYC_FIELDS = {"address_1", "address_2", "city", "zip", "country", "state", "first_name", "last_name",
            "birthday", "nationality", "tax_id", "identity_type"};

    /** Stores the known fields; answers 422 {field: [reason]} for values that can't be right. */
    private JsonObject update(Kyc y, JsonObject b) {
        JsonObject errors = new JsonObject();
        for (String f : KYC_FIELDS) {
            String v = str(b, f);
            if (v == null) continue;
            if (v.length() > 100) errors.add(f, listOf("is too long"));
            else if ((f.equals("first_name") || f.equals("last_name") || f.equals("city")) && v.matches(".*[0-9].*")) errors.add(f, listOf("is invalid"));
            else if ((f.equals("country") || f.equals("nationality")) && !v.isEmpty() && !v.matches("[A-Za-z]{2}")) errors.add(f, listOf("is invalid"));
        }
        if (errors.size() > 0) throw new Fail(422, errors);
        for (String f : KYC_FIELDS) if (str(b, f) != null) y.fields.addProperty(f, str(b, f));
        return EMPTY;
    }

    private JsonObject fields(User u, Kyc y) {
        JsonObject o = y.fields.deepCopy();
        o.addProperty("email", u.email);
        o.addProperty("mobile_confirmed", y.mobileConfirmed);
        o.addProperty("poa_visible", true);
        for (String kind : new String[]{"identity", "selfie", "address"}) {
            int n = 0;
            for (Doc d : y.docs) if (d.kind.equals(kind)) n++;
            o.addProperty(kind + "_count", n);
            o.addProperty("has_document_" + kind, n > 0);
            o.addProperty(kind + "_confirmed", y.status.equals("verified"));
        }
        o.addProperty("last_undeletable_identity", 0);
        o.addProperty("last_undeletable_selfie", 0);
        o.addProperty("last_undeletable_utility_bill", 0);
        return o;
    }
}
