/*
 * Groups a list of candles with a symbol and a period string.
 */
package mob.exchange.tech.conn.data.network.sockets.dto.response.candle

data class CandlesData(
    var data: List<Candle>,
    var symbol: String,
    var period: String
)
