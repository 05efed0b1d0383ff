package mob.exchange.tech.conn.data.network.rest.dto

/**
 * The withdraw call answers with the id of the new transaction.
 */
data class WithdrawResponse(
    val id: String
)
