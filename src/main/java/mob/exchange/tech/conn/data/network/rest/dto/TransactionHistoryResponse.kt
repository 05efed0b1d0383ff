/*
 * Describes one wallet transaction record as Gson decodes it from JSON, with shortcuts into its
 * nested native data. A constant limit and comma-joined lists of transaction type and subtype
 * names sit alongside it.
 */
package mob.exchange.tech.conn.data.network.rest.dto

import com.google.gson.annotations.SerializedName
import java.util.Date
import mob.exchange.tech.conn.domain.models.TransactionSubtype
import mob.exchange.tech.conn.domain.models.TransactionType

data class TransactionHistoryResponse(
    @SerializedName("id")
    val id: String,
    @SerializedName("created_at")
    val createdAt: Date,
    @SerializedName("updated_at")
    val updatedAt: Date,
    @SerializedName("status")
    val status: String,
    @SerializedName("type")
    val type: String,
    @SerializedName("subtype")
    val subtype: String?,
    @SerializedName("native")
    val native: Native?,
    @SerializedName("meta")
    val meta: Meta?,
) {

    /**
     * These three getters read through the nested native object and return null whenever it is
     * absent.
     */
    val currencyId: String?
        get() = native?.currency

    val address: String?
        get() = native?.address

    val amount: Double?
        get() = native?.amount
}

const val DEFAULT_LIMIT = 100

/**
 * Enum names are joined in list order, giving "SWAP,TRANSFER,DEPOSIT,WITHDRAW".
 */
val AVAILABLE_TYPES = listOf(
    TransactionType.SWAP,
    TransactionType.TRANSFER,
    TransactionType.DEPOSIT,
    TransactionType.WITHDRAW,
).joinToString(",") { it.name }

/**
 * The nine subtypes are joined the same way, so adding or removing an entry changes this string
 * directly.
 */
val AVAILABLE_SUBTYPES = listOf(
    TransactionSubtype.BLOCKCHAIN,
    TransactionSubtype.OFFCHAIN,
    TransactionSubtype.CHAIN_SWITCH_FROM,
    TransactionSubtype.CHAIN_SWITCH_TO,
    TransactionSubtype.INSTANT_EXCHANGE,
    TransactionSubtype.WALLET_TO_SPOT,
    TransactionSubtype.SPOT_TO_WALLET,
    TransactionSubtype.WALLET_TO_DERIVATIVES,
    TransactionSubtype.DERIVATIVES_TO_WALLET,
).joinToString(",") { it.name }
