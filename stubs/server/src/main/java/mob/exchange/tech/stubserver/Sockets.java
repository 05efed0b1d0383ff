// Local stand-in of the exchange's servers for this project's tests and start command: the public and trading JSON-RPC sockets.
package mob.exchange.tech.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import mob.exchange.tech.stubserver.Engine.ApiError;
import mob.exchange.tech.stubserver.Store.Market;
import mob.exchange.tech.stubserver.Store.Order;
import mob.exchange.tech.stubserver.Store.User;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import static mob.exchange.tech.stubserver.Util.obj;

/**
 * Public socket: {"method":"subscribe"|"unsubscribe","ch":channel,"params":{"symbols":[...],"limit":n},"id":id}; channels
 * ticker/1s (and ticker/price/1s), orderbook/full, orderbook/D20/1000ms, trades, candles/PERIOD, futures/info.
 * Trading socket: JSON-RPC 2.0 with login and the spot_, margin_ and futures_ methods.
 */
final class Sockets {
    private final StubServer s;
    private final Store store;
    /** Public socket -> channel -> symbol -> limit. */
    private final Map<WebSocket, Map<String, Map<String, Integer>>> pub = new ConcurrentHashMap<>();
    /** Trading socket -> signed-in user (null before login) and subscribed modes. */
    private final Map<WebSocket, Object[]> trading = new ConcurrentHashMap<>();

    Sockets(StubServer s) {
        this.s = s;
        this.store = s.store;
        s.engine.notifier = this::notifyUser;
    }

    WebSocketListener publicListener() {
        return new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                pub.put(ws, new LinkedHashMap<>());
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                synchronized (store) {
                    onPublic(ws, Util.parseObj(text));
                }
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                pub.remove(ws);
                ws.close(1000, null);
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                pub.remove(ws);
            }
        };
    }

    WebSocketListener tradingListener() {
        return new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                trading.put(ws, new Object[]{null, new HashSet<String>()});
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                // A real exchange is a network hop away; the app listens for an answer just after it sends.
                try {
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                synchronized (store) {
                    onTrading(ws, Util.parseObj(text));
                }
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                trading.remove(ws);
                ws.close(1000, null);
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                trading.remove(ws);
            }
        };
    }

    void closeAll() {
        for (WebSocket ws : pub.keySet()) ws.cancel();
        for (WebSocket ws : trading.keySet()) ws.cancel();
        pub.clear();
        trading.clear();
    }

    // ---- public ----

    private static boolean knownChannel(String ch) {
        return ch != null && (ch.startsWith("ticker/") || ch.equals("orderbook/full") || ch.startsWith("orderbook/D") || ch.equals("trades")
                || ch.equals("futures/info") || (ch.startsWith("candles/") && Market.periodMillis(ch.substring(8)) > 0));
    }

    private void onPublic(WebSocket ws, JsonObject m) {
        String method = Util.str(m, "method"), ch = Util.str(m, "ch");
        JsonElement id = m.has("id") ? m.get("id") : null;
        Map<String, Map<String, Integer>> subs = pub.computeIfAbsent(ws, k -> new LinkedHashMap<>());
        if (!"subscribe".equals(method) && !"unsubscribe".equals(method)) {
            ws.send(obj("error", obj("code", -32601, "message", "Method not found", "description", String.valueOf(method)), "id", id).toString());
            return;
        }
        if (!knownChannel(ch)) {
            ws.send(obj("error", obj("code", 10001, "message", "Validation error", "description", "Unknown channel " + ch), "id", id).toString());
            return;
        }
        JsonObject params = m.has("params") && m.get("params").isJsonObject() ? m.getAsJsonObject("params") : new JsonObject();
        List<String> symbols = new ArrayList<>();
        if (params.has("symbols")) for (JsonElement e : params.getAsJsonArray("symbols")) symbols.add(e.getAsString());
        if (params.has("symbol")) symbols.add(params.get("symbol").getAsString());
        if (symbols.contains("*")) symbols = new ArrayList<>(store.markets.keySet());
        for (String sym : symbols) {
            Market mk = store.markets.get(sym);
            if (mk == null || (ch.equals("futures/info") && !mk.futures)) {
                ws.send(obj("error", obj("code", 2001, "message", "Symbol not found", "description", sym), "id", id).toString());
                return;
            }
        }
        int limit = params.has("limit") ? params.get("limit").getAsInt() : 10;
        Map<String, Integer> chSubs = subs.computeIfAbsent(ch, k -> new LinkedHashMap<>());
        if (method.equals("unsubscribe")) {
            for (String sym : symbols) chSubs.remove(sym);
        } else {
            for (String sym : symbols) chSubs.put(sym, limit);
        }
        JsonArray list = new JsonArray();
        for (String sym : chSubs.keySet()) list.add(sym);
        ws.send(obj("result", obj("ch", ch, "subscriptions", list), "id", id).toString());
        if (method.equals("subscribe") && !symbols.isEmpty()) {
            Map<String, Integer> fresh = new LinkedHashMap<>();
            for (String sym : symbols) fresh.put(sym, limit);
            pushChannel(ws, ch, fresh, true);
        }
    }

    /** One message of channel ch for the given symbols; first = the snapshot sent right after subscribing. */
    private void pushChannel(WebSocket ws, String ch, Map<String, Integer> symbols, boolean first) {
        JsonObject payload = new JsonObject();
        String key = "data";
        for (Map.Entry<String, Integer> e : symbols.entrySet()) {
            Market m = store.markets.get(e.getKey());
            int limit = Math.max(1, Math.min(e.getValue(), 1000));
            if (ch.startsWith("ticker/")) {
                payload.add(m.symbol, m.tickerWs());
            } else if (ch.equals("trades")) {
                key = first ? "snapshot" : "update";
                List<JsonObject> src = first ? m.trades : m.fresh;
                if (src.isEmpty() && !first) continue;
                payload.add(m.symbol, Util.arr(src.subList(Math.max(0, src.size() - limit), src.size())));
            } else if (ch.startsWith("candles/")) {
                key = first ? "snapshot" : "update";
                List<BigDecimal[]> c = m.candles(ch.substring(8));
                if (c.isEmpty() && !first) continue;
                JsonArray a = new JsonArray();
                for (BigDecimal[] x : c.subList(first ? Math.max(0, c.size() - limit) : c.size() - 1, c.size())) a.add(Market.candleJson(x));
                payload.add(m.symbol, a);
            } else if (ch.equals("orderbook/full")) {
                key = "snapshot";
                payload.add(m.symbol, m.book(25));
            } else if (ch.startsWith("orderbook/D")) {
                String depth = ch.substring("orderbook/D".length()).split("/")[0];
                payload.add(m.symbol, m.book(depth.matches("\\d+") ? Integer.parseInt(depth) : 20));
            } else if (ch.equals("futures/info")) {
                Market spot = store.markets.get(m.symbol.replace("_PERP", ""));
                JsonObject f = store.seed.getAsJsonObject("futures_info").getAsJsonObject(m.symbol);
                // Funding rate, open interest and contract type come fixed from seed.json, so
                // unlike live futures data they never change between pushes; only the mark and
                // index prices follow the simulated markets.
                payload.add(m.symbol, obj("c", f.get("contract_type"), "m", m.price, "i", spot == null ? m.price : spot.price,
                        "r", new BigDecimal(f.get("funding_rate").getAsString()), "o", new BigDecimal(f.get("open_interest").getAsString()),
                        "T", ApiRoutes.nextFunding(), "t", System.currentTimeMillis()));
            }
        }
        if (payload.size() > 0) ws.send(obj("ch", ch, key, payload).toString());
    }

    /** Moves every market one step, fills the orders it reaches and pushes each channel to its subscribers. */
    void tick() {
        try {
            synchronized (store) {
                for (Market m : store.markets.values()) {
                    m.step();
                    s.engine.onPrice(m);
                }
                for (Map.Entry<WebSocket, Map<String, Map<String, Integer>>> e : pub.entrySet())
                    for (Map.Entry<String, Map<String, Integer>> c : e.getValue().entrySet())
                        if (!c.getValue().isEmpty()) pushChannel(e.getKey(), c.getKey(), c.getValue(), false);
                for (Market m : store.markets.values()) m.fresh.clear();
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    // ---- trading ----

    private void notifyUser(User u, String mode, String method, JsonElement params) {
        String text = obj("jsonrpc", "2.0", "method", method, "params", params).toString();
        for (Map.Entry<WebSocket, Object[]> e : trading.entrySet()) {
            @SuppressWarnings("unchecked") Set<String> modes = (Set<String>) e.getValue()[1];
            if (e.getValue()[0] == u && modes.contains(mode)) e.getKey().send(text);
        }
    }

    private void onTrading(WebSocket ws, JsonObject m) {
        String method = Util.str(m, "method");
        JsonElement id = m.has("id") ? m.get("id") : null;
        JsonObject params = m.has("params") && m.get("params").isJsonObject() ? m.getAsJsonObject("params") : new JsonObject();
        Object[] session = trading.computeIfAbsent(ws, k -> new Object[]{null, new HashSet<String>()});
        JsonElement result;
        try {
            result = call(session, method == null ? "" : method, params);
        } catch (ApiError e) {
            ws.send(obj("jsonrpc", "2.0", "error", e.json(), "id", id).toString());
            return;
        }
        ws.send(obj("jsonrpc", "2.0", "result", result, "id", id).toString());
        if (method != null && method.endsWith("_subscribe")) {
            String mode = method.substring(0, method.indexOf('_'));
            User u = (User) session[0];
            JsonArray orders = new JsonArray();
            for (Order o : s.engine.active(u, mode)) orders.add(o.json());
            ws.send(obj("jsonrpc", "2.0", "method", mode + "_orders", "params", orders).toString());
            if (!mode.equals("spot")) ws.send(obj("jsonrpc", "2.0", "method", mode + "_accounts", "params", s.engine.accounts(u, mode)).toString());
        }
    }

    @SuppressWarnings("unchecked")
    private JsonElement call(Object[] session, String method, JsonObject p) {
        if (method.equals("login")) {
            String key = Util.str(p, "api_key"), secret = Util.str(p, "secret_key");
            User u = key == null ? null : store.byApiKey.get(key);
            if (u == null || !u.apiKeys.get(key).equals(secret)) throw new ApiError(401, 1002, "Authorization is required or has been failed", "Check your API key pair");
            session[0] = u;
            return new JsonPrimitive(true);
        }
        User u = (User) session[0];
        if (u == null) throw new ApiError(401, 1001, "Authorization is required", "Log in first");
        int cut = method.indexOf('_');
        String mode = cut < 0 ? "" : method.substring(0, cut), name = cut < 0 ? method : method.substring(cut + 1);
        if (!mode.equals("spot") && !mode.equals("margin") && !mode.equals("futures"))
            throw new ApiError(404, -32601, "Method not found", method);
        Set<String> modes = (Set<String>) session[1];
        switch (name) {
            case "subscribe":
                modes.add(mode);
                return new JsonPrimitive(true);
            case "unsubscribe":
                modes.remove(mode);
                return new JsonPrimitive(true);
            case "get_orders": {
                JsonArray a = new JsonArray();
                for (Order o : s.engine.active(u, mode)) a.add(o.json());
                return a;
            }
            case "new_order": {
                JsonObject o = s.engine.newOrder(u, mode, p);
                s.engine.report(u, u.orders.get(u.orders.size() - 1));
                return o;
            }
            case "replace_order": {
                JsonObject o = s.engine.replaceOrder(u, mode, p);
                s.engine.report(u, lastOf(u, o));
                return o;
            }
            case "cancel_order": {
                JsonObject o = s.engine.cancelOrder(u, mode, Util.str(p, "client_order_id"));
                s.engine.report(u, lastOf(u, o));
                return o;
            }
            case "fees": {
                JsonArray a = new JsonArray();
                for (JsonObject sym : store.symbols.values())
                    if (("futures".equals(Util.str(sym, "type"))) == mode.equals("futures")) a.add(fee(sym));
                return a;
            }
            case "fee":
                return fee(s.engine.symbol(mode, Util.str(p, "symbol")));
            case "balance":
            case "balances":
            case "get_balances": {
                JsonArray all = store.balances(u, mode.equals("futures") ? "derivatives" : "spot"), r = new JsonArray();
                String cur = Util.str(p, "currency");
                for (JsonElement e : all) if (cur == null || cur.equals(Util.str(e.getAsJsonObject(), "currency"))) r.add(e);
                return cur != null && r.size() == 1 ? r.get(0) : r;
            }
            default:
                break;
        }
        if (mode.equals("spot")) throw new ApiError(404, -32601, "Method not found", method);
        switch (name) {
            case "get_accounts":
                return s.engine.accounts(u, mode);
            case "set_account": {
                JsonObject a = s.engine.setAccount(u, mode, p);
                notifyUser(u, mode, mode + "_account", a);
                return a;
            }
            case "close_position": {
                JsonObject a = s.engine.closePosition(u, mode, Util.str(p, "symbol"));
                notifyUser(u, mode, mode + "_account", a);
                return a;
            }
            default:
                throw new ApiError(404, -32601, "Method not found", method);
        }
    }

    private static Order lastOf(User u, JsonObject json) {
        long id = json.get("id").getAsLong();
        for (Order o : u.orders) if (o.id == id) return o;
        throw new IllegalStateException("order " + id);
    }

    private static JsonObject fee(JsonObject sym) {
        return obj("symbol", sym.get("id"), "take_rate", sym.get("take_rate"), "make_rate", sym.get("make_rate"));
    }
}
