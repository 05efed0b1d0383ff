/*
 * Holds one currency balance read through Gson field names, with amounts kept as nullable strings;
 * currencyName stays empty until mapCurrency fills it from currencyId.
 */
package mob.exchange.tech.conn.data.network.rest.dto

import com.google.gson.annotations.SerializedName
import mob.exchange.tech.conn.domain.common.CurrencyMapper

data class BalanceResponse(
    @SerializedName(value = "currency")
    var currencyId: String,
    @SerializedName(value = "available")
    var available: String? = null,
    @SerializedName(value = "reserved")
    var reserved: String? = null,
    @SerializedName(value = "reserved_margin")
    val reservedMargin: String? = null
) {
    /**
     * Gives Gson a no-arg constructor, so currencyName starts empty instead of null.
     */
    constructor() : this("")
    var currencyName = ""
    fun mapCurrency() {
        currencyName = CurrencyMapper.map(currencyId)
    }
}
