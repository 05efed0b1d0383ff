/*
 * Pairs a currency's short and full names with an integer accuracy used for withdrawals.
 */
package mob.exchange.tech.conn.domain.models

data class WithdrawCurrencyAccuracy(
    val name: String,
    val fullName: String,
    val accuracy: Int
)
