/*
 * Carries a completed transfer's id, amount and accounts to observers of transferComplete.
 */
package mob.exchange.tech.conn.ui.fragments.transfer

data class TransfersCompletionResult(
    val id: String,
    val amount: Double,
    val source: AccountType,
    val destination: AccountType
)
