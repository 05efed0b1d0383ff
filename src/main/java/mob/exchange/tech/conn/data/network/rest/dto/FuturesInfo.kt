/*
 * Carries a futures contract snapshot read from JSON. Every one of its eleven values, prices,
 * rates and times alike, stays a String, so any numeric or date parsing is left to the code that
 * reads it.
 */
package mob.exchange.tech.conn.data.network.rest.dto

import com.google.gson.annotations.SerializedName

/**
 * As a data class, two snapshots compare equal only when all eleven strings match.
 */
data class FuturesInfo(
    @SerializedName("contract_type")
    val contractType: String,
    @SerializedName("mark_price")
    val markPrice: String,
    @SerializedName("index_price")
    val indexPrice: String,
    @SerializedName("funding_rate")
    val fundingRate: String,
    @SerializedName("open_interest")
    val openInterest: String,
    @SerializedName("next_funding_time")
    val nextFundingTime: String,
    @SerializedName("indicative_funding_rate")
    val indicativeFundingRate: String,
    @SerializedName("premium_index")
    val premiumIndex: String,
    @SerializedName("avg_premium_index")
    val avgPremiumIndex: String,
    @SerializedName("interest_rate")
    val interestRate: String,
    @SerializedName("timestamp")
    val timestamp: String,
)
