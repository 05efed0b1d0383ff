package mob.exchange.tech.conn.data.cache

import mob.exchange.tech.conn.domain.models.orderbook.OrderBookType

/**
 * Screen choices kept in memory for the life of the process.
 */
object AppCache {
    /** Row figure chosen in the order book selector, shared by the trade and detail screens. */
    var orderBookSelectorType = OrderBookType.AMOUNT

    /** Last text typed in the account search. */
    var accountSearch = ""

    /** Decimal places allowed in the withdraw amount, by currency id. */
    val withdrawCurrencyAccuracies = HashMap<String, Int>()
}
