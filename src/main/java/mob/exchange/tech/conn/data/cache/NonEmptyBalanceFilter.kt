package mob.exchange.tech.conn.data.cache

import mob.exchange.tech.conn.data.network.rest.dto.BalanceResponse

// Keeps non-empty balances; when skipIfEmptyInAllSource is set, a balance is kept if it is
// non-empty here, in the spot balances or in the open orders
internal class NonEmptyBalanceFilter(private val skipIfEmptyInAllSource: Boolean) : (BalanceResponse) -> Boolean {
    override fun invoke(balance: BalanceResponse) = if (skipIfEmptyInAllSource) {
        // Elvis binds tighter than >, so a null amount tests as 0.0 > 0.0. A non-numeric available
        // throws, while an unparseable orders amount counts as zero.
        balance.available?.toDouble() ?: 0.0 > 0.0 || RXCache.spotBalances[balance.currencyId]?.available?.toDouble() ?: 0.0 > 0.0 || RXCache.ordersBalance[balance.currencyId]?.toDoubleOrNull() ?: 0.0 > 0.0
    } else {
        // Only a strictly positive available amount is kept; zero, negative or null drop the
        // balance.
        balance.available?.toDouble() ?: 0.0 > 0.0
    }
}
