/*
 * Holds ticker values as doubles and the time as formatted text; fromTickerWS builds one by
 * parsing the string fields of a TickerWS.
 */
package mob.exchange.tech.conn.data.network.sockets.dto.response.trade

import com.google.gson.annotations.SerializedName
import mob.exchange.tech.conn.utils.Formatter
import java.util.Date

/**
 *  Ticker:
 *  - Ask: price
 *  - Bid: price
 *  - Last: price
 *  - Open: price
 *  - Low: price
 *  - High: price
 *  - Volume
 *  - VolumeQuote
 *  - Timestamp: formatted date
 */
data class Ticker(
    val ask: Double?,
    val bid: Double?,
    val last: Double?,
    val open: Double?,
    val low: Double,
    val high: Double,
    val volume: Double,
    @SerializedName("volume_quote")
    val volumeQuote: Double,
    val timestamp: String
) {
    companion object {
        fun fromTickerWS(tickerWS: TickerWS): Ticker {
            // Date reads the raw timestamp as milliseconds since the epoch, and
            // Formatter.dateFormat turns it into text.
            val date = Formatter.dateFormat.format(Date(tickerWS.timestamp))
            // A missing ask, bid, last or open stays null through the safe call.
            val ask = tickerWS.ask?.toDouble()
            val bid = tickerWS.bid?.toDouble()
            val last = tickerWS.last?.toDouble()
            val open = tickerWS.open?.toDouble()
            // These fields cannot be null and are parsed directly, so "1.5" becomes 1.5, while a
            // non-numeric string throws NumberFormatException.
            val low = tickerWS.low.toDouble()
            val high = tickerWS.high.toDouble()
            val volume = tickerWS.volume.toDouble()
            val volumeQuote = tickerWS.volumeQuote.toDouble()

            return Ticker(ask, bid, last, open, low, high, volume, volumeQuote, date)
        }
    }
}
