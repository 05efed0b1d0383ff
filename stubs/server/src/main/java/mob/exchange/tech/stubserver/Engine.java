// Local stand-in of the exchange's servers for this project's tests and start command: the trading engine (spot, margin, futures).
package mob.exchange.tech.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import mob.exchange.tech.stubserver.Store.Margin;
import mob.exchange.tech.stubserver.Store.Market;
import mob.exchange.tech.stubserver.Store.Order;
import mob.exchange.tech.stubserver.Store.User;

import static mob.exchange.tech.stubserver.Store.MC;
import static mob.exchange.tech.stubserver.Util.obj;

/** Orders, fills, balances and positions. Every method runs with the store's monitor held. */
final class Engine {
    /** Sends a trading notification (method, params) to the user's sockets subscribed to the mode. */
    interface Notifier {
        void notify(User u, String mode, String method, JsonElement params);
    }

    /** An error answered as {code, message, description}; http is the REST status. */
    static final class ApiError extends RuntimeException {
        final int code, http;
        final String description;

        ApiError(int http, int code, String message, String description) {
            super(message);
            this.http = http;
            this.code = code;
            this.description = description;
        }

        JsonObject json() {
            return obj("code", code, "message", getMessage(), "description", description == null ? "" : description);
        }
    }

    static ApiError err(int code, String message, String description) {
        int http = code == 20001 || code == 10001 || code == 2002 || code == 2011 ? 400 : code == 2001 || code == 20002 || code == 20003 ? 404 : 400;
        return new ApiError(http, code, message, description);
    }

    static ApiError insufficient() {
        return err(20001, "Insufficient funds", "Check that the funds are sufficient, given commissions");
    }

    private final Store store;
    Notifier notifier = (u, mode, method, params) -> { };

    Engine(Store store) {
        this.store = store;
    }

    JsonObject symbol(String mode, String id) {
        JsonObject s = id == null ? null : store.symbols.get(id);
        boolean fut = s != null && "futures".equals(Util.str(s, "type"));
        if (s == null || (mode.equals("futures") != fut) || (mode.equals("margin") && !s.get("margin_trading").getAsBoolean()))
            throw err(2001, "Symbol not found", "Try get /api/3/public/symbol, to get list of all available symbols");
        return s;
    }

    String source(String mode) {
        return mode.equals("futures") ? "derivatives" : "spot";
    }

    List<Order> active(User u, String mode) {
        List<Order> r = new ArrayList<>();
        for (Order o : u.orders) if (o.mode.equals(mode) && o.active()) r.add(o);
        return r;
    }

    Order find(User u, String mode, String clientId) {
        for (Order o : u.orders) if (o.mode.equals(mode) && o.active() && o.clientId.equals(clientId)) return o;
        throw err(20002, "Order not found", "Active order with client_order_id " + clientId + " not found");
    }

    JsonObject newOrder(User u, String mode, JsonObject p) {
        JsonObject s = symbol(mode, Util.str(p, "symbol"));
        String side = Util.str(p, "side");
        if (!"buy".equals(side) && !"sell".equals(side)) throw err(10001, "Validation error", "Side must be buy or sell");
        BigDecimal qty = Util.num(Util.str(p, "quantity"));
        if (qty != null && qty.compareTo(new BigDecimal(s.get("quantity_increment").getAsString())) < 0) throw err(2011, "Quantity too low", "Minimum quantity " + s.get("quantity_increment").getAsString());
        if (qty == null || qty.signum() <= 0) throw err(2002, "Quantity not a valid number", "Quantity must be positive");
        BigDecimal price = Util.num(Util.str(p, "price"));
        String type = Util.str(p, "type");
        if (type == null) type = price == null ? "market" : "limit";
        if (!type.equals("market") && !type.equals("stopMarket") && (price == null || price.signum() <= 0))
            throw err(2011, "Price not a valid number", "Price must be positive");
        BigDecimal stop = Util.num(Util.str(p, "stop_price"));
        if (type.startsWith("stop") && (stop == null || stop.signum() <= 0)) throw err(10001, "Validation error", "stop_price is required");
        String cid = Util.str(p, "client_order_id");
        if (cid == null || cid.isEmpty()) cid = Util.hex(16);
        for (Order o : u.orders) if (o.clientId.equals(cid) && o.active()) throw err(20008, "Duplicate clientOrderId", cid);
        Order o = new Order();
        o.id = store.nextId();
        o.clientId = cid;
        o.symbol = s.get("id").getAsString();
        o.side = side;
        o.type = type;
        o.mode = mode;
        o.qty = qty;
        o.price = type.equals("market") ? null : price;
        o.stopPrice = stop;
        o.tif = Util.str(p, "time_in_force") == null ? (type.equals("market") ? "FOK" : "GTC") : Util.str(p, "time_in_force");
        o.postOnly = "true".equals(Util.str(p, "post_only"));
        o.created = o.updated = System.currentTimeMillis();
        place(u, o, s);
        u.orders.add(o);
        return o.json();
    }

    private boolean crosses(Order o, BigDecimal last) {
        if (o.type.equals("market")) return true;
        if (!o.type.equals("limit")) return false;
        return o.side.equals("buy") ? o.price.compareTo(last) >= 0 : o.price.compareTo(last) <= 0;
    }

    /** Checks funds, then fills at once or leaves the order resting with funds reserved. */
    private void place(User u, Order o, JsonObject s) {
        Market m = store.markets.get(o.symbol);
        boolean fill = crosses(o, m.price);
        if (fill && o.postOnly) throw err(20010, "Post only order would be executed immediately", o.clientId);
        BigDecimal take = new BigDecimal(s.get("take_rate").getAsString());
        if (o.mode.equals("spot")) {
            String base = s.get("base_currency").getAsString(), quote = s.get("quote_currency").getAsString();
            BigDecimal p = fill ? m.price : o.price;
            BigDecimal need = o.side.equals("buy") ? o.qty.multiply(p).multiply(BigDecimal.ONE.add(take)) : o.qty;
            String cur = o.side.equals("buy") ? quote : base;
            BigDecimal[] b = store.bal(u, "spot", cur);
            if (b[0].compareTo(need) < 0) throw insufficient();
            if (!fill) {
                b[0] = b[0].subtract(need);
                b[1] = b[1].add(need);
                o.reservedCurrency = cur;
                o.reservedAmount = need;
            }
        } else {
            Margin a = account(u, o.mode, o.symbol, true);
            BigDecimal p = fill ? m.price : o.price;
            BigDecimal need = o.qty.multiply(p).divide(a.leverage, 10, RoundingMode.UP).add(o.qty.multiply(p).multiply(take));
            if (opensMore(a, o)) fund(u, a, need);
            if (!fill) {
                a.reservedOrders = a.reservedOrders.add(need);
                o.reservedAmount = need;
            }
        }
        if (fill) {
            // Orders that cross are filled against the market's last price alone, with no order
            // book and no counterparty, so they fill in full in one trade; a live exchange matches
            // against resting orders and can fill partially or at several prices.
            execute(u, o, m.price, true);
        } else if (o.tif.equals("IOC") || o.tif.equals("FOK")) {
            release(u, o);
            o.status = "expired";
            o.reportType = "expired";
        } else {
            o.status = "new";
            o.reportType = "new";
        }
    }

    private boolean opensMore(Margin a, Order o) {
        return a.qty.signum() == 0 || (a.qty.signum() > 0) == o.side.equals("buy");
    }

    /** Makes sure the account's free margin (what was set on it with set_account) covers need. */
    private void fund(User u, Margin a, BigDecimal need) {
        BigDecimal free = a.balance.subtract(used(a)).subtract(a.reservedOrders);
        if (free.compareTo(need) < 0) throw insufficient();
    }

    private BigDecimal used(Margin a) {
        return a.qty.abs().multiply(a.entry).divide(a.leverage, 10, RoundingMode.UP);
    }

    private void release(User u, Order o) {
        if (o.mode.equals("spot")) {
            if (o.reservedCurrency != null) {
                BigDecimal[] b = store.bal(u, "spot", o.reservedCurrency);
                b[0] = b[0].add(o.reservedAmount);
                b[1] = b[1].subtract(o.reservedAmount);
            }
        } else {
            Margin a = u.accounts.get(o.mode + ":" + o.symbol);
            if (a != null) a.reservedOrders = a.reservedOrders.subtract(o.reservedAmount).max(BigDecimal.ZERO);
        }
        o.reservedAmount = BigDecimal.ZERO;
        o.reservedCurrency = null;
    }

    /** Fills the whole remaining quantity at price, moving balances or the position, and records the trade. */
    private void execute(User u, Order o, BigDecimal price, boolean taker) {
        release(u, o);
        JsonObject s = store.symbols.get(o.symbol);
        BigDecimal rate = new BigDecimal(s.get(taker ? "take_rate" : "make_rate").getAsString());
        // The remaining quantity is always filled in full here, and the order then becomes filled,
        // so partially filled states never arise in this engine.
        BigDecimal qty = o.qty.subtract(o.cum), cost = qty.multiply(price, MC), fee = cost.multiply(rate, MC);
        String quote = s.get("quote_currency").getAsString();
        Long positionId = null;
        BigDecimal pnl = null;
        if (o.mode.equals("spot")) {
            String base = s.get("base_currency").getAsString();
            BigDecimal[] bb = store.bal(u, "spot", base), qb = store.bal(u, "spot", quote);
            if (o.side.equals("buy")) {
                qb[0] = qb[0].subtract(cost).subtract(fee);
                bb[0] = bb[0].add(qty);
            } else {
                bb[0] = bb[0].subtract(qty);
                qb[0] = qb[0].add(cost).subtract(fee);
            }
        } else {
            Margin a = account(u, o.mode, o.symbol, true);
            BigDecimal signed = o.side.equals("buy") ? qty : qty.negate();
            pnl = BigDecimal.ZERO;
            if (a.qty.signum() == 0 || a.qty.signum() == signed.signum()) {
                if (a.qty.signum() == 0) a.positionId = store.nextId();
                a.entry = a.qty.abs().multiply(a.entry).add(qty.multiply(price)).divide(a.qty.abs().add(qty), 10, RoundingMode.HALF_UP);
            } else {
                BigDecimal closing = qty.min(a.qty.abs());
                pnl = closing.multiply(price.subtract(a.entry)).multiply(BigDecimal.valueOf(a.qty.signum()));
                if (qty.compareTo(a.qty.abs()) > 0) a.entry = price;
            }
            a.qty = a.qty.add(signed);
            if (a.qty.signum() == 0) a.entry = BigDecimal.ZERO;
            a.balance = a.balance.add(pnl).subtract(fee);
            a.updated = System.currentTimeMillis();
            positionId = a.positionId;
        }
        long now = System.currentTimeMillis();
        o.cum = o.qty;
        o.status = "filled";
        o.reportType = "trade";
        o.updated = now;
        long tradeId = store.nextId();
        o.trade = obj("trade_id", tradeId, "trade_quantity", qty, "trade_price", price, "trade_fee", fee, "trade_taker", taker);
        JsonObject t = obj("id", tradeId, "order_id", o.id, "client_order_id", o.clientId, "symbol", o.symbol, "side", o.side,
                "quantity", qty, "price", price, "fee", fee, "timestamp", Util.iso(now), "taker", taker,
                "position_id", positionId, "pnl", pnl, "liquidation", false);
        t.addProperty("_mode", o.mode);
        u.trades.add(0, t);
        store.markets.get(o.symbol).addTrade(o.side, qty, price, now);
    }

    JsonObject replaceOrder(User u, String mode, JsonObject p) {
        Order o = find(u, mode, Util.str(p, "client_order_id"));
        BigDecimal qty = Util.num(Util.str(p, "quantity")), price = Util.num(Util.str(p, "price"));
        if (qty != null && qty.signum() <= 0) throw err(2002, "Quantity not a valid number", "Quantity must be positive");
        if (price != null && price.signum() <= 0) throw err(2011, "Price not a valid number", "Price must be positive");
        String oldCur = o.reservedCurrency;
        BigDecimal oldQty = o.qty, oldPrice = o.price, oldAmount = o.reservedAmount;
        release(u, o);
        if (qty != null) o.qty = qty;
        if (price != null && o.price != null) o.price = price;
        try {
            place(u, o, store.symbols.get(o.symbol));
        } catch (ApiError e) {
            o.qty = oldQty;
            o.price = oldPrice;
            reReserve(u, o, oldCur, oldAmount);
            throw e;
        }
        String newId = Util.str(p, "new_client_order_id");
        if (newId != null && !newId.isEmpty()) o.clientId = newId;
        o.updated = System.currentTimeMillis();
        if (o.active()) o.reportType = "replaced";
        return o.json();
    }

    private void reReserve(User u, Order o, String cur, BigDecimal amount) {
        if (o.mode.equals("spot") && cur != null) {
            BigDecimal[] b = store.bal(u, "spot", cur);
            b[0] = b[0].subtract(amount);
            b[1] = b[1].add(amount);
            o.reservedCurrency = cur;
        } else if (!o.mode.equals("spot")) {
            Margin a = u.accounts.get(o.mode + ":" + o.symbol);
            if (a != null) a.reservedOrders = a.reservedOrders.add(amount);
        }
        o.reservedAmount = amount;
    }

    JsonObject cancelOrder(User u, String mode, String clientId) {
        Order o = find(u, mode, clientId);
        release(u, o);
        o.status = "canceled";
        o.reportType = "canceled";
        o.updated = System.currentTimeMillis();
        dropIdle(u, mode, o.symbol);
        return o.json();
    }

    Margin account(User u, String mode, String symbol, boolean create) {
        Margin a = u.accounts.get(mode + ":" + symbol);
        if (a == null && create) {
            JsonObject s = store.symbols.get(symbol);
            a = new Margin();
            a.mode = mode;
            a.symbol = symbol;
            a.currency = s.get("quote_currency").getAsString();
            a.leverage = new BigDecimal(s.get("max_initial_leverage").getAsString()).min(BigDecimal.TEN);
            a.created = a.updated = System.currentTimeMillis();
            u.accounts.put(mode + ":" + symbol, a);
        }
        return a;
    }

    /** An account with no margin, position or resting orders goes away, its margin back to the source balance. */
    private void dropIdle(User u, String mode, String symbol) {
        Margin a = u.accounts.get(mode + ":" + symbol);
        if (a == null || a.qty.signum() != 0 || a.reservedOrders.signum() != 0) return;
        BigDecimal[] b = store.bal(u, source(mode), a.currency);
        b[0] = b[0].add(a.balance.max(BigDecimal.ZERO));
        u.accounts.remove(mode + ":" + symbol);
    }

    JsonObject accountJson(Margin a, String report) {
        Market m = store.markets.get(a.symbol);
        JsonArray positions = new JsonArray();
        if (a.qty.signum() != 0) {
            BigDecimal per = a.balance.divide(a.qty.abs(), 10, RoundingMode.HALF_UP);
            BigDecimal liq = a.qty.signum() > 0 ? a.entry.subtract(per) : a.entry.add(per);
            BigDecimal call = a.qty.signum() > 0 ? a.entry.subtract(per.divide(new BigDecimal("1.5"), MC)) : a.entry.add(per.divide(new BigDecimal("1.5"), MC));
            positions.add(obj("id", a.positionId, "symbol", a.symbol, "quantity", a.qty, "price_entry", a.entry,
                    "price_margin_call", call.max(BigDecimal.ZERO), "price_liquidation", liq.max(BigDecimal.ZERO),
                    "pnl", m.price.subtract(a.entry).multiply(a.qty), "created_at", Util.iso(a.created), "updated_at", Util.iso(a.updated)));
        }
        JsonArray cur = new JsonArray();
        cur.add(obj("code", a.currency, "margin_balance", a.balance, "reserved_orders", a.reservedOrders, "reserved_positions", used(a)));
        JsonObject o = obj("symbol", a.symbol, "type", "isolated", "leverage", a.leverage.setScale(2, RoundingMode.HALF_UP).toPlainString(),
                "created_at", Util.iso(a.created), "updated_at", Util.iso(a.updated), "currencies", cur, "positions", positions);
        if (report != null) {
            o.addProperty("report_type", report);
            o.addProperty("report_reason", report);
        }
        return o;
    }

    JsonArray accounts(User u, String mode) {
        JsonArray r = new JsonArray();
        for (Margin a : u.accounts.values()) if (a.mode.equals(mode)) r.add(accountJson(a, null));
        return r;
    }

    JsonObject setAccount(User u, String mode, JsonObject p) {
        JsonObject s = symbol(mode, Util.str(p, "symbol"));
        String symbol = s.get("id").getAsString();
        BigDecimal newBalance = Util.num(Util.str(p, "margin_balance", "marginBalance"));
        BigDecimal lev = Util.num(Util.str(p, "leverage"));
        BigDecimal max = new BigDecimal(s.get("max_initial_leverage").getAsString());
        if (lev != null && (lev.compareTo(BigDecimal.ONE) < 0 || lev.compareTo(max) > 0))
            throw err(10001, "Validation error", "Leverage must be between 1 and " + max.toPlainString());
        boolean existed = u.accounts.containsKey(mode + ":" + symbol);
        Margin a = account(u, mode, symbol, true);
        try {
            if (lev != null) {
                BigDecimal old = a.leverage;
                a.leverage = lev;
                if (a.balance.compareTo(used(a).add(a.reservedOrders)) < 0 && newBalance == null) {
                    a.leverage = old;
                    throw insufficient();
                }
            }
            if (newBalance != null) {
                if (newBalance.signum() < 0 || newBalance.compareTo(used(a).add(a.reservedOrders)) < 0) throw insufficient();
                BigDecimal delta = newBalance.subtract(a.balance);
                BigDecimal[] b = store.bal(u, source(mode), a.currency);
                if (b[0].compareTo(delta) < 0) throw insufficient();
                b[0] = b[0].subtract(delta);
                a.balance = newBalance;
            }
        } catch (ApiError e) {
            if (!existed) u.accounts.remove(mode + ":" + symbol);
            throw e;
        }
        a.updated = System.currentTimeMillis();
        JsonObject r = accountJson(a, existed ? "updated" : "created");
        if (newBalance != null && newBalance.signum() == 0) dropIdle(u, mode, symbol);
        return r;
    }

    /** Closes the position with a market order at the last price and settles the margin into the source balance. */
    JsonObject closePosition(User u, String mode, String symbol) {
        symbol(mode, symbol);
        Margin a = u.accounts.get(mode + ":" + symbol);
        if (a == null || a.qty.signum() == 0) throw err(20003, "Position not found", symbol);
        for (Order o : active(u, mode)) if (o.symbol.equals(symbol)) cancelOrder(u, mode, o.clientId);
        Order o = new Order();
        o.id = store.nextId();
        o.clientId = Util.hex(16);
        o.symbol = symbol;
        o.side = a.qty.signum() > 0 ? "sell" : "buy";
        o.type = "market";
        o.tif = "FOK";
        o.mode = mode;
        o.qty = a.qty.abs();
        o.created = System.currentTimeMillis();
        execute(u, o, store.markets.get(symbol).price, true);
        u.orders.add(o);
        notifier.notify(u, mode, mode + "_order", o.json());
        u.accounts.remove(mode + ":" + symbol);
        BigDecimal[] b = store.bal(u, source(mode), a.currency);
        b[0] = b[0].add(a.balance.max(BigDecimal.ZERO));
        a.balance = BigDecimal.ZERO;
        return accountJson(a, "closed");
    }

    /** Reports an order and, for margin and futures, its account to the user's sockets. */
    void report(User u, Order o) {
        notifier.notify(u, o.mode, o.mode + "_order", o.json());
        if (!o.mode.equals("spot")) {
            Margin a = u.accounts.get(o.mode + ":" + o.symbol);
            if (a != null) notifier.notify(u, o.mode, o.mode + "_account", accountJson(a, "updated"));
        }
    }

    /** Fills the resting limit orders that the market's new price has reached. */
    void onPrice(Market m) {
        for (User u : store.users.values()) {
            for (Order o : new ArrayList<>(u.orders)) {
                if (!o.active() || !o.symbol.equals(m.symbol) || !o.type.equals("limit")) continue;
                if (o.side.equals("buy") ? m.price.compareTo(o.price) <= 0 : m.price.compareTo(o.price) >= 0) {
                    execute(u, o, o.price, false);
                    report(u, o);
                }
            }
        }
    }
}
