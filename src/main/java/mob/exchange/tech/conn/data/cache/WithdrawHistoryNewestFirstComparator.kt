/*
 * Sorts history entries by createdAt in descending order, because b is compared before a; a null
 * createdAt therefore sorts last.
 */
package mob.exchange.tech.conn.data.cache

import kotlin.comparisons.compareValues

import mob.exchange.tech.conn.domain.models.CurrencyTransactionHistory

class WithdrawHistoryNewestFirstComparator : Comparator<CurrencyTransactionHistory> {
    override fun compare(a: CurrencyTransactionHistory, b: CurrencyTransactionHistory) = compareValues(b.createdAt, a.createdAt)
}
