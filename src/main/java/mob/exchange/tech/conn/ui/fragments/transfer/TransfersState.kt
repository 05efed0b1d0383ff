/*
 * Pairs a source and a destination AccountType as one immutable value.
 */
package mob.exchange.tech.conn.ui.fragments.transfer

data class TransfersState(
    val source: AccountType,
    val destination: AccountType
)
