// Local stand-in of the exchange's servers for this project's tests and start command: in-memory state loaded from seed.json.
package mob.exchange.tech.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import static mob.exchange.tech.stubserver.Util.obj;

/** All state. Callers hold the store's monitor while they read or change it. */
final class Store {
    static final MathContext MC = new MathContext(20, RoundingMode.HALF_UP);
    static final String[] ACCOUNTS = {"wallet", "spot", "derivatives"};

    final JsonObject seed;
    final Map<String, JsonObject> currencies = new LinkedHashMap<>();
    final Map<String, JsonObject> symbols = new LinkedHashMap<>();
    final Map<String, Market> markets = new LinkedHashMap<>();
    final Map<String, User> users = new HashMap<>();
    final Map<String, User> byApiKey = new HashMap<>();
    final List<String[]> outbox = new CopyOnWriteArrayList<>();
    final AtomicLong ids = new AtomicLong(1_000_000);
    final String apiKey;

    Store() {
        try (InputStreamReader r = new InputStreamReader(Store.class.getResourceAsStream("/seed.json"), StandardCharsets.UTF_8)) {
            seed = Util.GSON.fromJson(r, JsonObject.class);
        } catch (Exception e) {
            throw new IllegalStateException("seed.json not readable", e);
        }
        for (JsonElement e : seed.getAsJsonArray("currencies")) currencies.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("symbols")) {
            JsonObject s = e.getAsJsonObject();
            symbols.put(s.get("id").getAsString(), s);
            markets.put(s.get("id").getAsString(), new Market(s));
        }
        for (JsonElement e : seed.getAsJsonArray("users")) {
            User u = newUser(e.getAsJsonObject().get("email").getAsString(), e.getAsJsonObject().get("password").getAsString());
            u.confirmed = true;
        }
        String k = System.getProperty("STUB_API_KEY", System.getenv("STUB_API_KEY"));
        apiKey = k == null || k.isEmpty() ? "local-test-key" : k;
    }

    long nextId() {
        return ids.incrementAndGet();
    }

    User newUser(String email, String password) {
        User u = new User();
        u.email = email;
        u.password = password;
        JsonObject b = seed.getAsJsonObject("balances");
        for (String acc : ACCOUNTS) {
            Map<String, BigDecimal[]> m = new LinkedHashMap<>();
            for (String c : currencies.keySet()) m.put(c, new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
            if (b.has(acc)) for (Map.Entry<String, JsonElement> e : b.getAsJsonObject(acc).entrySet())
                m.get(e.getKey())[0] = new BigDecimal(e.getValue().getAsString());
            u.balances.put(acc, m);
        }
        users.put(email.toLowerCase(), u);
        return u;
    }

    User user(String email) {
        return email == null ? null : users.get(email.toLowerCase());
    }

    void mail(String email, String kind, String token) {
        outbox.add(new String[]{Util.iso(System.currentTimeMillis()), email, kind, token});
        System.out.println("[stub outbox] " + kind + " for " + email + ": " + token);
    }

    BigDecimal[] bal(User u, String account, String currency) {
        return u.balances.get(account).computeIfAbsent(currency, c -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
    }

    JsonArray balances(User u, String account) {
        JsonArray a = new JsonArray();
        for (Map.Entry<String, BigDecimal[]> e : u.balances.get(account).entrySet()) {
            JsonObject o = obj("currency", e.getKey(), "available", e.getValue()[0], "reserved", e.getValue()[1]);
            if (!account.equals("wallet")) o.addProperty("reserved_margin", "0");
            a.add(o);
        }
        return a;
    }

    /** Price of one unit of from in to, through a direct symbol, its inverse or USDT; null when none. */
    BigDecimal rate(String from, String to) {
        from = peg(from);
        to = peg(to);
        if (from.equals(to)) return BigDecimal.ONE;
        Market m = markets.get(from + to);
        if (m != null && !m.futures) return m.price;
        m = markets.get(to + from);
        if (m != null && !m.futures) return BigDecimal.ONE.divide(m.price, MC);
        if (!from.equals("USDT") && !to.equals("USDT")) {
            BigDecimal a = rate(from, "USDT"), b = rate("USDT", to);
            if (a != null && b != null) return a.multiply(b, MC);
        }
        return null;
    }

    /** The currency a token on another network stands for one to one (seed "peg"), else the currency itself. */
    String peg(String c) {
        JsonObject o = currencies.get(c);
        return o != null && o.has("peg") ? o.get("peg").getAsString() : c;
    }

    JsonObject transaction(User u, String type, String subtype, String currency, BigDecimal amount, String fee, String address, String network) {
        long now = System.currentTimeMillis();
        String id = String.valueOf(nextId());
        JsonObject nat = obj("tx_id", Util.hex(16), "index", id, "currency", currency, "network_code", network, "amount", amount,
                "fee", fee, "created_at", Util.iso(now), "updated_at", Util.iso(now), "hash", address == null ? null : Util.hex(32),
                "address", address, "confirmations", 0);
        JsonObject t = obj("id", id, "created_at", Util.iso(now), "updated_at", Util.iso(now), "status", "SUCCESS", "type", type,
                "subtype", subtype, "native", nat);
        u.transactions.add(0, t);
        return t;
    }

    static final class User {
        String email, password, backupPassword;
        boolean confirmed;
        final List<Totp> totps = new ArrayList<>();
        final Map<String, String> apiKeys = new LinkedHashMap<>();
        final Map<String, Map<String, BigDecimal[]>> balances = new LinkedHashMap<>();
        final List<Order> orders = new ArrayList<>();
        final List<JsonObject> trades = new ArrayList<>();
        final List<JsonObject> transactions = new ArrayList<>();
        final Map<String, Margin> accounts = new LinkedHashMap<>();
        final Map<String, String> addresses = new HashMap<>();
        final List<String> revokedSessions = new ArrayList<>();
        Kyc kyc;

        Totp activeTotp() {
            for (Totp t : totps) if (t.status.equals("active")) return t;
            return null;
        }
    }

    static final class Totp {
        long id, created;
        String secret, status, name;
    }

    static final class Order {
        long id, created, updated;
        String clientId, symbol, side, type, tif, mode, status, reportType;
        BigDecimal qty, cum = BigDecimal.ZERO, price, stopPrice, reservedAmount = BigDecimal.ZERO;
        String reservedCurrency;
        boolean postOnly;
        JsonObject trade;

        boolean active() {
            return status.equals("new") || status.equals("partiallyFilled") || status.equals("suspended");
        }

        JsonObject json() {
            JsonObject o = obj("id", id, "client_order_id", clientId, "symbol", symbol, "side", side, "status", status, "type", type,
                    "time_in_force", tif, "quantity", qty, "quantity_cumulative", cum, "price", price, "stop_price", stopPrice,
                    "post_only", postOnly, "reduce_only", false, "created_at", Util.iso(created), "updated_at", Util.iso(updated));
            if (reportType != null) o.addProperty("report_type", reportType);
            if (trade != null) for (Map.Entry<String, JsonElement> e : trade.entrySet()) o.add(e.getKey(), e.getValue());
            return o;
        }
    }

    static final class Margin {
        String mode, symbol, currency;
        BigDecimal balance = BigDecimal.ZERO, leverage, qty = BigDecimal.ZERO, entry = BigDecimal.ZERO, reservedOrders = BigDecimal.ZERO;
        long created, updated, positionId;
    }

    static final class Kyc {
        String status = "initial", message = "";
        final JsonObject fields = new JsonObject();
        final List<Doc> docs = new ArrayList<>();
        String phoneCode;
        boolean mobileConfirmed;
    }

    static final class Doc {
        int id;
        String kind, name;
        byte[] data;
    }

    /** One symbol's price, ticker, public trades and candles. */
    static final class Market {
        static final String[] PERIODS = {"M1", "M3", "M5", "M15", "M30", "H1", "H4", "D1", "D7", "1M"};
        final String symbol;
        final boolean futures;
        final BigDecimal seedPrice, tick;
        BigDecimal price, high, low, volume = BigDecimal.ZERO, volumeQuote = BigDecimal.ZERO;
        final Random rnd;
        final List<JsonObject> trades = new ArrayList<>();
        /** Trades made since the sockets last pushed this market. */
        final List<JsonObject> fresh = new ArrayList<>();
        final Map<String, List<BigDecimal[]>> candles = new HashMap<>();
        long seq = 1, tradeId;

        Market(JsonObject s) {
            symbol = s.get("id").getAsString();
            futures = "futures".equals(Util.str(s, "type"));
            seedPrice = price = high = low = new BigDecimal(s.get("price").getAsString());
            tick = new BigDecimal(s.get("tick_size").getAsString());
            rnd = new Random(symbol.hashCode());
            tradeId = Math.abs(symbol.hashCode()) * 1000L;
            long now = System.currentTimeMillis();
            // A pair listed with "new_listing" has had no trades yet: no trade history and no candles.
            for (int i = s.has("new_listing") ? 0 : 30; i > 0; i--) addTrade(rnd.nextBoolean() ? "buy" : "sell", randomQty(), price, now - i * 2000L);
        }

        BigDecimal round(BigDecimal p) {
            return p.divide(tick, 0, RoundingMode.HALF_UP).multiply(tick).max(tick);
        }

        BigDecimal randomQty() {
            BigDecimal notional = BigDecimal.valueOf(50 + rnd.nextInt(2000));
            return notional.divide(price, 6, RoundingMode.HALF_UP).max(new BigDecimal("0.000001"));
        }

        JsonObject addTrade(String side, BigDecimal qty, BigDecimal p, long time) {
            JsonObject t = obj("t", time, "i", ++tradeId, "p", Util.dec(p), "q", Util.dec(qty), "s", side);
            trades.add(t);
            fresh.add(t);
            if (trades.size() > 500) trades.remove(0);
            if (fresh.size() > 500) fresh.remove(0);
            volume = volume.add(qty);
            volumeQuote = volumeQuote.add(qty.multiply(p));
            price = p;
            high = high.max(p);
            low = low.min(p);
            for (String period : candles.keySet()) updateCandle(period, time, qty);
            return t;
        }

        /** A bounded random step (at most 0.15 %, kept within 20 % of the seed); returns the new public trade, if one was made. */
        JsonObject step() {
            if (trades.isEmpty()) return null;
            // Prices here follow a seeded random walk: each step moves at most 0.15 % and is
            // clamped to 80–120 % of the seed price. On a real exchange the price comes from
            // matched orders instead.
            double r = (rnd.nextDouble() - 0.5) * 0.003;
            BigDecimal p = round(price.multiply(BigDecimal.valueOf(1 + r), MC));
            BigDecimal lo = seedPrice.multiply(new BigDecimal("0.8")), hi = seedPrice.multiply(new BigDecimal("1.2"));
            p = p.max(lo).min(hi);
            if (rnd.nextInt(10) < 6) return addTrade(r >= 0 ? "buy" : "sell", randomQty(), p, System.currentTimeMillis());
            price = p;
            high = high.max(p);
            low = low.min(p);
            for (String period : candles.keySet()) updateCandle(period, System.currentTimeMillis(), BigDecimal.ZERO);
            return null;
        }

        static long periodMillis(String p) {
            switch (p) {
                case "M1": return 60_000L;
                case "M3": return 180_000L;
                case "M5": return 300_000L;
                case "M15": return 900_000L;
                case "M30": return 1_800_000L;
                case "H1": return 3_600_000L;
                case "H4": return 14_400_000L;
                case "D1": return 86_400_000L;
                case "D7": return 604_800_000L;
                case "1M": return 2_592_000_000L;
                default: return -1;
            }
        }

        /** Candles as [t, o, c, h, l, v, q]; made on first use by walking back from the current price. */
        List<BigDecimal[]> candles(String period) {
            // Unlike real market history, this history is synthesized on the first request from a
            // generator seeded by symbol and period. It walks 1000 candles back from the current
            // price, so the past depends on the price at the moment of that first request.
            return candles.computeIfAbsent(period, p -> {
                long len = periodMillis(p), now = System.currentTimeMillis();
                Random r = new Random((symbol + p).hashCode());
                List<BigDecimal[]> list = new ArrayList<>();
                BigDecimal close = price;
                double vol = Math.min(0.05, 0.002 * Math.sqrt(len / 60_000.0));
                for (int i = 0; i < (trades.isEmpty() ? 0 : 1000); i++) {
                    long t = (now / len - i) * len;
                    BigDecimal open = round(close.multiply(BigDecimal.valueOf(1 + (r.nextDouble() - 0.5) * vol), MC));
                    BigDecimal h = round(open.max(close).multiply(BigDecimal.valueOf(1 + r.nextDouble() * vol / 2), MC));
                    BigDecimal l = round(open.min(close).multiply(BigDecimal.valueOf(1 - r.nextDouble() * vol / 2), MC));
                    BigDecimal v = BigDecimal.valueOf(10 + r.nextInt(1000)).divide(price, 6, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(len / 60_000.0), MC);
                    list.add(0, new BigDecimal[]{BigDecimal.valueOf(t), open, close, h, l, v, v.multiply(close, MC)});
                    close = open;
                }
                return list;
            });
        }

        void updateCandle(String period, long time, BigDecimal qty) {
            List<BigDecimal[]> list = candles.get(period);
            long len = periodMillis(period);
            BigDecimal[] last = list.isEmpty() ? null : list.get(list.size() - 1);
            long start = time / len * len;
            if (last == null || start > last[0].longValue()) {
                BigDecimal open = last == null ? price : last[2];
                last = new BigDecimal[]{BigDecimal.valueOf(start), open, price, open.max(price), open.min(price), BigDecimal.ZERO, BigDecimal.ZERO};
                list.add(last);
                if (list.size() > 1500) list.remove(0);
            }
            last[2] = price;
            last[3] = last[3].max(price);
            last[4] = last[4].min(price);
            last[5] = last[5].add(qty);
            last[6] = last[6].add(qty.multiply(price, MC));
        }

        static JsonObject candleJson(BigDecimal[] c) {
            return obj("t", c[0].longValue(), "o", Util.dec(c[1]), "c", Util.dec(c[2]), "h", Util.dec(c[3]), "l", Util.dec(c[4]),
                    "v", Util.dec(c[5]), "q", Util.dec(c[6]));
        }

        JsonObject tickerWs() {
            // Ask and bid are the last price plus or minus a fixed spread of the larger of one
            // tick or 0.02 % of the price, not the best levels of an order book.
            BigDecimal spread = tick.max(price.multiply(new BigDecimal("0.0002"))).setScale(tick.scale(), RoundingMode.UP);
            return obj("t", System.currentTimeMillis(), "a", Util.dec(price.add(spread)), "b", Util.dec(price.subtract(spread).max(tick)),
                    "c", Util.dec(price), "o", Util.dec(seedPrice), "h", Util.dec(high), "l", Util.dec(low),
                    "v", Util.dec(volume), "q", Util.dec(volumeQuote));
        }

        JsonObject tickerRest() {
            JsonObject w = tickerWs();
            return obj("ask", w.get("a"), "bid", w.get("b"), "last", w.get("c"), "open", w.get("o"), "low", w.get("l"), "high", w.get("h"),
                    "volume", w.get("v"), "volume_quote", w.get("q"), "timestamp", Util.iso(System.currentTimeMillis()));
        }

        /** A fresh book of the given depth around the price: {t, s, a, b}. */
        JsonObject book(int depth) {
            // Each call builds a new book of evenly spaced levels with random sizes around the
            // last price. Unlike an exchange book, it does not come from resting orders, so users'
            // placed orders never appear in it.
            JsonArray a = new JsonArray(), b = new JsonArray();
            BigDecimal step = tick.max(round(price.multiply(new BigDecimal("0.0005"))));
            for (int i = 1; i <= depth; i++) {
                JsonArray ask = new JsonArray(), bid = new JsonArray();
                ask.add(Util.dec(price.add(step.multiply(BigDecimal.valueOf(i)))));
                ask.add(Util.dec(randomQty()));
                BigDecimal bp = price.subtract(step.multiply(BigDecimal.valueOf(i)));
                if (bp.signum() > 0) {
                    bid.add(Util.dec(bp));
                    bid.add(Util.dec(randomQty()));
                    b.add(bid);
                }
                a.add(ask);
            }
            return obj("t", System.currentTimeMillis(), "s", seq++, "a", a, "b", b);
        }
    }
}
