/*
 * Holds a margin account report for one symbol as parsed from a socket message, with its report
 * type and reason decoded from lowercase or camelCase strings into enums. The balance getters read
 * through the first currency entry and the position getter through the first position, so callers
 * get a single-currency, single-position view.
 */
package mob.exchange.tech.conn.data.network.sockets.dto.response.margin

import com.google.gson.annotations.SerializedName

data class Account(
    val symbol: String,

    val leverage: String = "0.0",

    val currencies: List<MarginCurrency> = listOf(MarginCurrency()),

    @SerializedName("created_at")
    val createdAt: String? = null,

    @SerializedName("updated_at")
    val updatedAt: String? = null,

    @SerializedName("report_type")
    val reportType: ReportType? = null,

    @SerializedName("report_reason")
    val reportReason: ReportReason? = null,

    val positions: List<MarginPosition>? = null,
) {

    /**
     * Gson's enum handling leaves reportType null when the incoming report_type string matches
     * none of these names.
     */
    enum class ReportType {
        @SerializedName("status") STATUS,
        @SerializedName("created") CREATED,
        @SerializedName("updated") UPDATED,
        @SerializedName("closed") CLOSED,
    }
    enum class ReportReason {
        @SerializedName("status") STATUS,
        @SerializedName("created") CREATED,
        @SerializedName("updated") UPDATED,
        @SerializedName("marginChanged") MARGIN_CHANGED,
        @SerializedName("openTrade") OPEN_TRADE,
        @SerializedName("closeTrade") CLOSE_TRADE,
        @SerializedName("flipTrade") FLIP_TRADE,
        @SerializedName("closed") CLOSED,
        @SerializedName("reopened") REOPENED,
        @SerializedName("liquidated") LIQUIDATED,
        @SerializedName("interestTaken") INTEREST_TAKEN,
        @SerializedName("liquidationTrade") LIQUIDATION_TRADE
    }

    /**
     * Reads only the first currency entry; a zeroed MarginCurrency stands in when the list is
     * missing or empty, so this never throws when the field is absent from the message.
     */
    val marginBalance: String
        get() = firstCurrency.marginBalance

    val marginBalanceOrders: String
        get() = firstCurrency.marginBalanceOrders

    val marginBalanceRequired: String
        get() = firstCurrency.marginBalanceRequired

    /**
     * orEmpty covers currencies being null at runtime despite its non-null type, which can happen
     * when reflection fills fields without running constructor defaults.
     */
    private val firstCurrency: MarginCurrency
        get() = currencies.orEmpty().firstOrNull() ?: MarginCurrency()

    val position: MarginPosition?
        get() {
            // A null list and an empty list both yield null; when there are several positions,
            // only the first is returned.
            if (positions.isNullOrEmpty()) return null
            return positions.first()
        }
}
