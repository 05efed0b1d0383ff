/*
 * The order book display modes: amounts, base-currency sums, fee-currency sums.
 */
package mob.exchange.tech.conn.domain.models.orderbook

enum class OrderBookType {
    AMOUNT,
    SUM_BASE_CURRENCY,
    SUM_FEE_CURRENCY;
}
