/*
 * Converts a REST order history entry into a TradeReport row. Currency names come from RXCache and
 * are empty when the symbol is unknown. The UTC timestamp text becomes epoch milliseconds and a
 * display date string. Side is BUY only for exactly "buy"; any other value maps to SELL. A null
 * pnl becomes "0", and the row is marked as margin whenever positionId is present.
 */
package mob.exchange.tech.conn.mappers.trade

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.data.network.rest.dto.OrderHistoryResponse
import mob.exchange.tech.conn.data.network.sockets.dto.response.order.Order
import mob.exchange.tech.conn.mappers.BaseMapper
import mob.exchange.tech.conn.ui.fragments.reports.tabs.trade.TradeReport

class OrderHistoryResponseToTradeReport : BaseMapper<OrderHistoryResponse, TradeReport> {

    /**
     * No time zone is set here, so dates are shown in the device's default zone. The
     * SimpleDateFormat instances are not thread-safe, so a mapper should be used from one thread
     * at a time.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    private val timestampFormatter1 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
    private val timestampFormatter2 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    override fun map(from: OrderHistoryResponse): TradeReport {
        val symbol = RXCache.getSymbol(from.symbol)

        val baseCurrencyName = symbol?.baseCurrencyName ?: ""
        val quoteCurrencyName = symbol?.quoteCurrencyName ?: ""

        val timestamp = timestamp(from.timestamp)
        val date = dateFormat.format(Date(timestamp))

        return TradeReport(
            id = from.id.toString(),
            orderId = from.orderId.toString(),
            clientOrderId = from.clientOrderId,
            symbol = from.symbol,
            baseCurrency = baseCurrencyName,
            quoteCurrency = quoteCurrencyName,
            price = from.price,
            volume = from.quantity,
            pnl = from.pnl ?: "0",
            side = if (from.side == "buy") Order.Side.BUY else Order.Side.SELL,
            fee = from.fee,
            timestamp = timestamp,
            date = date,
            isMargin = from.positionId != null,
        )
    }

    /**
     * Tries the millisecond form first and then the form without milliseconds. Text that neither
     * parses returns 0, which dateFormat then shows as the epoch start in the local zone.
     */
    private fun timestamp(date: String): Long {
        var parsedDate = try {
            timestampFormatter1.parse(date)
        } catch (_: Exception) {
            null
        }
        if (parsedDate == null) {
            parsedDate = try {
                timestampFormatter2.parse(date)
            } catch (_: Exception) {
                null
            }
        }

        return parsedDate?.time ?: 0
    }

}
