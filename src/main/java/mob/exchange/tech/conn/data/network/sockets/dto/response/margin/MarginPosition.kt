/*
 * Holds one margin position as read by Gson, with the snake_case JSON keys mapped to camelCase
 * properties and every amount, price and timestamp kept as a string.
 */
package mob.exchange.tech.conn.data.network.sockets.dto.response.margin

import com.google.gson.annotations.SerializedName

/**
 * Fields without SerializedName, such as id, symbol, quantity and pnl, rely on their property
 * names matching the JSON keys exactly.
 */
data class MarginPosition(
    val id: String,
    val symbol: String,
    val quantity: String,
    val pnl: String,
    @SerializedName("price_entry") val priceEntry: String,
    @SerializedName("price_margin_call") val priceMarginCall: String,
    @SerializedName("price_liquidation") val priceLiquidation: String,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("updated_at") val updatedAt: String
)
