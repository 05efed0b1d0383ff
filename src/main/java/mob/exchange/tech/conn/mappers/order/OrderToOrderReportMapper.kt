/*
 * Converts a socket Order into an OrderReport with isHistory true. Base and quote currency names
 * come from the symbol cached in RXCache. The updatedAt text is parsed as a UTC timestamp, trying
 * the millisecond form first and then the form without it. The result is shown as a "yyyy-MM-dd
 * HH:mm:ss" string in the default zone.
 */
package mob.exchange.tech.conn.mappers.order

import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.data.network.sockets.dto.response.order.Order
import mob.exchange.tech.conn.mappers.BaseMapper
import mob.exchange.tech.conn.ui.fragments.reports.tabs.order.OrderReport

class OrderToOrderReportMapper : BaseMapper<Order, OrderReport> {
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    private val timestampFormatter1 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    private val timestampFormatter2 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
    /**
     * Both parsers are pinned to UTC because the trailing 'Z' in their patterns is matched as
     * literal text, not read as a zone.
     */
    init {
        timestampFormatter1.timeZone = TimeZone.getTimeZone("UTC")
        timestampFormatter2.timeZone = TimeZone.getTimeZone("UTC")
    }

    override fun map(from: Order): OrderReport {
        val symbol = RXCache.getSymbol(from.symbol)
        val baseCurrencyName = symbol?.baseCurrencyName ?: ""
        val quoteCurrencyName = symbol?.quoteCurrencyName ?: ""
        // If neither pattern parses, the timestamp is 0 and the date shows the epoch start.
        val timestamp = getTimestamp(from.updatedAt)
        val date = dateFormat.format(Date(timestamp))
        // The price is normalized through BigDecimal, so "0.01000" becomes "0.01" and "100.0"
        // becomes "100"; a null price becomes an empty string. Side and status pass through as-is,
        // and a null type becomes an empty string.
        return OrderReport(
            id = from.id.toString(),
            clientOrderId = from.clientOrderId,
            symbol = from.symbol,
            baseCurrency = baseCurrencyName,
            quoteCurrency = quoteCurrencyName,
            price = from.price?.let { BigDecimal(it).stripTrailingZeros().toPlainString() } ?: "",
            volume = from.quantity,
            exec = from.cumQuantity,
            side = from.side,
            timestamp = timestamp,
            date = date,
            type = from.type?.string ?: "",
            status = from.status,
            isHistory = true
        )
    }

    private fun getTimestamp(date: String): Long {
        var time = 0L
        try {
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
