package mob.exchange.tech.conn.ui.fragments.history

import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.domain.models.CurrencyTransactionHistory

/** The deposit tab with the withdrawals of the cached history, newest first. */
class WithdrawHistoryTabFragment : DepositHistoryTabFragment() {
    /**
     * The filtered copy is taken under the cache's lock; sorting happens on that copy after the
     * lock is released.
     */
    override fun getRecyclerData(): List<CurrencyTransactionHistory> =
        synchronized(RXCache.transactionHistory) { RXCache.transactionHistory.filter { it.isWithdraw() } }
            .sortedByDescending { it.createdAt }
}
