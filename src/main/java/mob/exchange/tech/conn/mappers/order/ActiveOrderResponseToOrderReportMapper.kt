/*
 * Converts a REST active-order response into an OrderReport with isHistory false. Base and quote
 * currency names come from the symbol cached in RXCache. The updatedAt text is parsed as a UTC
 * timestamp with or without milliseconds, then re-rendered as a "yyyy-MM-dd HH:mm:ss" display
 * string. The status string is decoded into Order.Status with Gson.
 */
package mob.exchange.tech.conn.mappers.order

import com.google.gson.Gson

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.data.network.rest.dto.ActiveOrdersResponse
import mob.exchange.tech.conn.data.network.sockets.dto.response.order.Order
import mob.exchange.tech.conn.mappers.BaseMapper
import mob.exchange.tech.conn.ui.fragments.reports.tabs.order.OrderReport

class ActiveOrderResponseToOrderReportMapper : BaseMapper<ActiveOrdersResponse, OrderReport> {
    /**
     * No time zone is set on this formatter, so display dates use the JVM default zone. All three
     * formatters are instance fields and are reused on every call.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    private val timestampFormatter1 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    private val timestampFormatter2 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
    private val gson = Gson()
    /**
     * The 'Z' in both patterns is matched only as literal text, so the UTC zone set here is what
     * makes the parsed instant correct.
     */
    init {
        timestampFormatter1.timeZone = TimeZone.getTimeZone("UTC")
        timestampFormatter2.timeZone = TimeZone.getTimeZone("UTC")
    }

    override fun map(from: ActiveOrdersResponse): OrderReport {
        val symbol = RXCache.getSymbol(from.symbol)
        val baseCurrencyName = symbol?.baseCurrencyName ?: ""
        val quoteCurrencyName = symbol?.quoteCurrencyName ?: ""
        // An unparseable updatedAt yields 0, so the display date becomes the epoch start in the
        // default zone.
        val timestamp = getTimestamp(from.updatedAt)
        val date = dateFormat.format(Date(timestamp))
        // Any side other than exactly "buy" becomes SELL, and a null price becomes an empty
        // string.
        return OrderReport(
            id = from.id.toString(),
            clientOrderId = from.clientOrderId,
            symbol = from.symbol,
            baseCurrency = baseCurrencyName,
            quoteCurrency = quoteCurrencyName,
            price = from.price ?: "",
            volume = from.quantity,
            exec = from.cumQuantity,
            side = if(from.side == "buy") Order.Side.BUY else Order.Side.SELL,
            timestamp = timestamp,
            date = date,
            type = from.type,
            status = gson.fromJson(from.status, Order.Status::class.java),
            isHistory = false
        )
    }

    private fun getTimestamp(date: String): Long {
        var time = 0L
        try {
            // A value with fractional seconds matches this pattern. One without fails here and
            // falls through to the second pattern. If both fail, time stays 0.
            time = timestampFormatter1.parse(date)?.time ?: 0L
        } catch (e1: Exception) {
            try {
                time = timestampFormatter2.parse(date)?.time ?: 0L
            } catch (e2: Exception) {
                // unparseable date leaves the timestamp at 0
            }
        }
        return time
    }
}
