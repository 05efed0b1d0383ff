/*
 * Gson maps JSON make_rate and take_rate onto two String properties, unparsed.
 */
package mob.exchange.tech.conn.data.network.rest.dto

import com.google.gson.annotations.SerializedName

data class FeeResponse(
    @SerializedName("make_rate")
    val provideLiquidityRate: String,
    @SerializedName("take_rate")
    val takeLiquidityRate: String
)
