/*
 * Groups two optional nested objects, the fiat-to-crypto and instant exchange details, that Gson
 * maps by key.
 */
package mob.exchange.tech.conn.data.network.rest.dto

import com.google.gson.annotations.SerializedName

data class Meta(
    @SerializedName("fiat_to_crypto")
    val fiatToCrypto: FiatToCrypto?,
    @SerializedName("instant_exchange")
    val instantExchange: InstantExchange?
)
