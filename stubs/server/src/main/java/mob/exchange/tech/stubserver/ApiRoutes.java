// Local stand-in of the exchange's servers for this project's tests and start command: the REST API under /api/3/.
package mob.exchange.tech.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import mob.exchange.tech.stubserver.Engine.ApiError;
import mob.exchange.tech.stubserver.StubServer.Req;
import mob.exchange.tech.stubserver.Store.Market;
import mob.exchange.tech.stubserver.Store.Order;
import mob.exchange.tech.stubserver.Store.User;
import okhttp3.mockwebserver.MockResponse;

import static mob.exchange.tech.stubserver.Engine.err;
import static mob.exchange.tech.stubserver.StubServer.ok;
import static mob.exchange.tech.stubserver.Util.obj;

/** Errors answer as {"error": {code, message, description}}; private calls take HTTP Basic of an API key pair. */
final class ApiRoutes {
    private final StubServer s;
    private final Store store;

    ApiRoutes(StubServer s) {
        this.s = s;
        this.store = s.store;
    }

    MockResponse handle(Req r) {
        try {
            return route(r, r.path.substring("/api/3/".length()).split("/"));
        } catch (ApiError e) {
            return StubServer.json(e.http, obj("error", e.json()));
        }
    }

    /** The user whose API key pair is in the Basic header; 401 otherwise. */
    User auth(Req r) {
        String h = r.header("Authorization");
        if (h != null && h.startsWith("Basic ")) {
            try {
                String[] kp = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
                User u = store.byApiKey.get(kp[0]);
                if (u != null && kp.length == 2 && kp[1].equals(u.apiKeys.get(kp[0]))) return u;
            } catch (IllegalArgumentException ignored) {
                // falls through to 401
            }
        }
        throw new ApiError(401, 1002, "Authorization is required or has been failed", "Check your API key pair");
    }

    private MockResponse route(Req r, String[] p) {
        String path = String.join("/", p), m = r.method;
        if (m.equals("GET") && path.equals("public/symbol")) return ok(symbols());
        if (m.equals("GET") && path.equals("public/currency")) return ok(currencies());
        if (m.equals("GET") && p.length == 4 && path.startsWith("public/int/currency/")) return ok(currency(p[3]));
        if (m.equals("GET") && p.length == 3 && path.startsWith("public/currency/")) return ok(currency(p[2]));
        if (m.equals("GET") && path.equals("public/ticker")) return ok(tickers());
        if (m.equals("GET") && path.equals("public/price/rate")) return ok(rates(r.q("from"), r.q("to")));
        if (m.equals("GET") && path.equals("public/futures/info")) return ok(futuresInfo());
        if (m.equals("GET") && (path.equals("margin/config") || path.equals("futures/config"))) return ok(config(p[0]));
        User u = auth(r);
        if (m.equals("GET") && path.equals("wallet/balance")) return ok(store.balances(u, "wallet"));
        if (m.equals("GET") && path.equals("spot/balance")) return ok(store.balances(u, "spot"));
        if (m.equals("GET") && path.equals("futures/balance")) return ok(store.balances(u, "derivatives"));
        if (path.equals("wallet/crypto/address")) return m.equals("GET") ? ok(address(u, r.q("currency"), r.q("network_code"), false))
                : ok(address(u, r.form.get("currency"), r.form.get("network_code"), true).get(0));
        if (m.equals("POST") && path.equals("wallet/crypto/withdraw")) return ok(withdraw(u, r.form));
        if (m.equals("POST") && path.equals("wallet/transfer")) return ok(transfer(u, r.form));
        if (m.equals("POST") && path.equals("wallet/convert")) return ok(convert(u, r.form));
        if (m.equals("GET") && path.equals("wallet/transactions")) return ok(transactions(u, r));
        if (m.equals("GET") && path.equals("spot/order")) {
            JsonArray a = new JsonArray();
            for (Order o : s.engine.active(u, "spot")) if (r.q("symbol") == null || r.q("symbol").equals(o.symbol)) a.add(o.json());
            return ok(a);
        }
        if (m.equals("POST") && path.equals("spot/order")) {
            JsonObject params = new JsonObject();
            for (Map.Entry<String, String> e : r.form.entrySet()) params.addProperty(e.getKey(), e.getValue());
            JsonObject o = s.engine.newOrder(u, "spot", params);
            s.engine.report(u, last(u));
            return ok(o);
        }
        if (m.equals("DELETE") && p.length == 3 && path.startsWith("spot/order/")) {
            JsonObject o = s.engine.cancelOrder(u, "spot", p[2]);
            s.engine.report(u, last(u, p[2]));
            return ok(o);
        }
        if (m.equals("GET") && p.length == 3 && p[1].equals("history") && isMode(p[0]) && p[2].equals("order")) return ok(orderHistory(u, p[0], r));
        if (m.equals("GET") && p.length == 3 && p[1].equals("history") && isMode(p[0]) && p[2].equals("trade")) return ok(tradeHistory(u, p[0], r));
        if (m.equals("GET") && p.length == 3 && p[1].equals("fee") && isMode(p[0])) {
            JsonObject sym = s.engine.symbol(p[0], p[2]);
            return ok(obj("symbol", p[2], "take_rate", sym.get("take_rate"), "make_rate", sym.get("make_rate")));
        }
        throw new ApiError(404, 404, "Not found", r.method + " " + r.path);
    }

    private static boolean isMode(String t) {
        return t.equals("spot") || t.equals("margin") || t.equals("futures");
    }

    private Order last(User u) {
        return u.orders.get(u.orders.size() - 1);
    }

    private Order last(User u, String clientId) {
        for (int i = u.orders.size() - 1; i >= 0; i--) if (u.orders.get(i).clientId.equals(clientId)) return u.orders.get(i);
        return null;
    }

    // ---- public ----

    JsonObject symbols() {
        JsonObject r = new JsonObject();
        for (Map.Entry<String, JsonObject> e : store.symbols.entrySet()) {
            JsonObject o = e.getValue().deepCopy();
            o.remove("id");
            o.remove("price");
            o.addProperty("status", "working");
            r.add(e.getKey(), o);
        }
        return r;
    }

    JsonObject currencies() {
        JsonObject r = new JsonObject();
        for (String id : store.currencies.keySet()) r.add(id, currency(id));
        return r;
    }

    JsonObject currency(String id) {
        JsonObject c = store.currencies.get(id);
        if (c == null) throw err(2002, "Currency not found", id);
        return c.deepCopy();
    }

    JsonObject tickers() {
        JsonObject r = new JsonObject();
        for (Market m : store.markets.values()) r.add(m.symbol, m.tickerRest());
        return r;
    }

    JsonObject rates(String from, String to) {
        if (to == null || !store.currencies.containsKey(to)) throw err(10001, "Validation error", "to is required");
        JsonObject r = new JsonObject();
        List<String> list = from == null || from.isEmpty() ? new ArrayList<>(store.currencies.keySet()) : Arrays.asList(from.split(","));
        for (String c : list) {
            BigDecimal rate = store.rate(c.trim(), to);
            if (rate != null && !c.trim().equals(to))
                r.add(c.trim(), obj("currency", to, "price", Util.dec(rate.setScale(10, RoundingMode.HALF_UP)), "timestamp", Util.iso(System.currentTimeMillis())));
        }
        return r;
    }

    JsonObject futuresInfo() {
        JsonObject r = new JsonObject(), seed = store.seed.getAsJsonObject("futures_info");
        for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
            JsonObject f = e.getValue().getAsJsonObject();
            BigDecimal mark = store.markets.get(e.getKey()).price;
            Market spot = store.markets.get(e.getKey().replace("_PERP", ""));
            BigDecimal index = spot == null ? mark : spot.price;
            // premium_index and avg_premium_index are always the fixed string "0" here, whereas on
            // the live exchange a perpetual's premium index is computed from the gap between its
            // price and the index price.
            r.add(e.getKey(), obj("contract_type", f.get("contract_type"), "mark_price", mark, "index_price", index,
                    "funding_rate", f.get("funding_rate"), "open_interest", f.get("open_interest"), "next_funding_time", Util.iso(nextFunding()),
                    "indicative_funding_rate", f.get("funding_rate"), "premium_index", "0", "avg_premium_index", "0",
                    "interest_rate", f.get("interest_rate"), "timestamp", Util.iso(System.currentTimeMillis())));
        }
        return r;
    }

    static long nextFunding() {
        long eight = 8 * 3600_000L;
        return (System.currentTimeMillis() / eight + 1) * eight;
    }

    JsonObject config(String mode) {
        JsonArray a = new JsonArray();
        for (Map.Entry<String, JsonElement> e : store.seed.getAsJsonObject("leverage_config").entrySet()) {
            boolean fut = e.getKey().endsWith("_PERP");
            if (fut != mode.equals("futures")) continue;
            JsonObject o = e.getValue().getAsJsonObject().deepCopy();
            o.addProperty("symbol", e.getKey());
            a.add(o);
        }
        return obj("config", a);
    }

    // ---- wallet ----

    private JsonObject network(String currency, String code) {
        JsonObject c = store.currencies.get(currency);
        if (c == null) throw err(2002, "Currency not found", currency);
        JsonObject def = null;
        for (JsonElement n : c.getAsJsonArray("networks")) {
            JsonObject o = n.getAsJsonObject();
            if (code != null && !code.isEmpty() && (code.equals(Util.str(o, "code")) || code.equals(Util.str(o, "network")))) return o;
            if (o.get("default").getAsBoolean()) def = o;
        }
        if (code != null && !code.isEmpty()) throw err(10001, "Validation error", "Unknown network_code " + code);
        return def;
    }

    JsonArray address(User u, String currency, String networkCode, boolean fresh) {
        JsonObject n = network(currency, networkCode);
        if (!store.currencies.get(currency).get("payin_enabled").getAsBoolean() || !n.get("payin_enabled").getAsBoolean())
            throw err(10001, "Validation error", "Deposits of " + currency + " are suspended");
        String key = currency + ":" + Util.str(n, "code");
        String addr = u.addresses.get(key);
        if (addr == null || fresh) {
            String net = Util.str(n, "network");
            // Deposit addresses are a fixed prefix followed by random hex digits, not derived from
            // any key, so they are only well-formed-looking strings that no one can receive funds
            // at on chain.
            addr = net.equals("ETH") ? "0x" + Util.hex(20) : net.equals("TRX") ? "T" + Util.hex(17).substring(0, 33)
                    : net.equals("XRP") ? "r" + Util.hex(16) : net.equals("DOGE") ? "D" + Util.hex(17).substring(0, 33) : "bc1q" + Util.hex(19);
            u.addresses.put(key, addr);
        }
        JsonObject o = obj("currency", currency, "address", addr, "network_code", Util.str(n, "code"),
                "payment_id", n.get("payin_payment_id").getAsBoolean() ? String.valueOf(Math.abs(u.email.hashCode()) % 1_000_000_000) : null);
        JsonArray a = new JsonArray();
        a.add(o);
        return a;
    }

    JsonObject withdraw(User u, Map<String, String> f) {
        String cur = f.get("currency");
        JsonObject n = network(cur, f.get("network_code"));
        BigDecimal amount = Util.num(f.get("amount"));
        if (amount == null || amount.signum() <= 0) throw err(10001, "Validation error", "Amount is not a valid number or not set");
        String addr = f.get("address");
        if (addr == null || addr.isEmpty()) throw err(10001, "Validation error", "Address is not set");
        if (Util.str(n, "address_regex") != null && !addr.matches(Util.str(n, "address_regex")))
            throw err(10001, "Validation error", "Address is not valid");
        if (n.get("payout_is_payment_id").getAsBoolean() && (f.get("payment_id") == null || f.get("payment_id").isEmpty()))
            throw err(10001, "Validation error", "");
        if (!store.currencies.get(cur).get("payout_enabled").getAsBoolean() || !n.get("payout_enabled").getAsBoolean())
            throw new ApiError(403, 20004, "Withdrawals are disabled", cur);
        BigDecimal fee = new BigDecimal(n.get("payout_fee").getAsString());
        boolean includeFee = !"false".equals(f.get("include_fee"));
        BigDecimal total = includeFee ? amount : amount.add(fee);
        if (includeFee && amount.compareTo(fee) <= 0) throw err(10001, "Validation error", "Amount is not a valid number or not set");
        BigDecimal[] b = store.bal(u, "wallet", cur);
        if (b[0].compareTo(total) < 0) throw Engine.insufficient();
        b[0] = b[0].subtract(total);
        // A withdrawal here only debits the wallet balance and records a transaction; nothing is
        // sent on any blockchain, and the transaction is never advanced past the status that
        // store.transaction gives it.
        JsonObject t = store.transaction(u, "WITHDRAW", "BLOCKCHAIN", cur, total.subtract(fee).negate(), Util.dec(fee), addr, Util.str(n, "code"));
        t.getAsJsonObject("native").addProperty("payment_id", f.get("payment_id"));
        return obj("id", t.get("id"));
    }

    JsonArray transfer(User u, Map<String, String> f) {
        String cur = f.get("currency"), from = f.get("source"), to = f.get("destination");
        BigDecimal amount = Util.num(f.get("amount"));
        if (!store.currencies.containsKey(cur)) throw err(2002, "Currency not found", cur);
        if (!u.balances.containsKey(from) || !u.balances.containsKey(to) || from.equals(to))
            throw err(10001, "Validation error", "source and destination must be two of wallet, spot, derivatives");
        if (amount == null || amount.signum() <= 0) throw err(10001, "Validation error", "Amount is not a valid number or not set");
        BigDecimal[] a = store.bal(u, from, cur), b = store.bal(u, to, cur);
        if (a[0].compareTo(amount) < 0) throw Engine.insufficient();
        a[0] = a[0].subtract(amount);
        b[0] = b[0].add(amount);
        String sub = (from.equals("derivatives") ? "DERIVATIVES" : from.toUpperCase()) + "_TO_" + (to.equals("derivatives") ? "DERIVATIVES" : to.toUpperCase());
        JsonObject t = store.transaction(u, "TRANSFER", sub, cur, amount, "0", null, null);
        JsonArray r = new JsonArray();
        r.add(t.get("id"));
        return r;
    }

    JsonObject convert(User u, Map<String, String> f) {
        String from = f.get("from_currency"), to = f.get("to_currency");
        BigDecimal amount = Util.num(f.get("amount"));
        if (from == null || to == null || !store.currencies.containsKey(from) || !store.currencies.containsKey(to) || from.equals(to))
            throw err(2002, "Currency not found", from + " -> " + to);
        if (amount == null || amount.signum() <= 0) throw err(10001, "Validation error", "Amount is not a valid number or not set");
        BigDecimal rate = store.rate(from, to);
        if (rate == null) throw err(10001, "Validation error", "No rate for " + from + " -> " + to);
        BigDecimal[] a = store.bal(u, "wallet", from), b = store.bal(u, "wallet", to);
        if (a[0].compareTo(amount) < 0) throw Engine.insufficient();
        BigDecimal got = amount.multiply(rate).setScale(8, RoundingMode.DOWN);
        a[0] = a[0].subtract(amount);
        b[0] = b[0].add(got);
        JsonObject t1 = store.transaction(u, "SWAP", "INSTANT_EXCHANGE", from, amount.negate(), "0", null, null);
        JsonObject t2 = store.transaction(u, "SWAP", "INSTANT_EXCHANGE", to, got, "0", null, null);
        JsonArray ids = new JsonArray();
        ids.add(t1.get("id"));
        ids.add(t2.get("id"));
        return obj("result", ids);
    }

    JsonArray transactions(User u, Req r) {
        List<String> types = csv(r.q("types")), subtypes = csv(r.q("subtypes")), statuses = csv(r.q("statuses")), curs = csv(r.q("currencies"));
        Long from = Util.parseTime(r.q("from")), till = Util.parseTime(r.q("till"));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject t : u.transactions) {
            long at = Util.parseTime(t.get("created_at").getAsString());
            if (types != null && !types.contains(t.get("type").getAsString())) continue;
            if (subtypes != null && !subtypes.contains(Util.str(t, "subtype"))) continue;
            if (statuses != null && !statuses.contains(t.get("status").getAsString())) continue;
            if (curs != null && !curs.contains(t.getAsJsonObject("native").get("currency").getAsString())) continue;
            if ((from != null && at < from) || (till != null && at > till)) continue;
            out.add(t);
        }
        return page(out, r.q("offset"), r.q("limit"));
    }

    private static List<String> csv(String s) {
        return s == null || s.isEmpty() ? null : Arrays.asList(s.split(","));
    }

    private static JsonArray page(List<JsonObject> list, String offset, String limit) {
        int off = offset == null ? 0 : Integer.parseInt(offset), lim = limit == null ? 100 : Math.min(Integer.parseInt(limit), 1000);
        JsonArray a = new JsonArray();
        for (int i = off; i < list.size() && i < off + lim; i++) a.add(list.get(i));
        return a;
    }

    // ---- history ----

    JsonArray orderHistory(User u, String mode, Req r) {
        Long from = Util.parseTime(r.q("from")), till = Util.parseTime(r.q("till"));
        List<JsonObject> out = new ArrayList<>();
        for (int i = u.orders.size() - 1; i >= 0; i--) {
            Order o = u.orders.get(i);
            if (!o.mode.equals(mode) || o.active()) continue;
            if (r.q("symbol") != null && !r.q("symbol").equals(o.symbol)) continue;
            if (r.q("clientOrderId") != null && !r.q("clientOrderId").equals(o.clientId)) continue;
            if ((from != null && o.updated < from) || (till != null && o.updated > till)) continue;
            JsonObject j = o.json();
            j.remove("report_type");
            out.add(j);
        }
        return page(out, r.q("offset"), r.q("limit"));
    }

    JsonArray tradeHistory(User u, String mode, Req r) {
        Long from = Util.parseTime(r.q("from")), till = Util.parseTime(r.q("till"));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject t : u.trades) {
            if (!t.get("_mode").getAsString().equals(mode)) continue;
            if (r.q("symbol") != null && !r.q("symbol").equals(t.get("symbol").getAsString())) continue;
            long at = Util.parseTime(t.get("timestamp").getAsString());
            if ((from != null && at < from) || (till != null && at > till)) continue;
            JsonObject j = t.deepCopy();
            j.remove("_mode");
            out.add(j);
        }
        return page(out, r.q("offset"), r.q("limit"));
    }
}
