/*
 * Builds one displayed order book level. addAskBid adds entries' sizes, and a closeLevel call
 * fixes the running base sum and quote sum, adding the previous level's totals. updatePercent then
 * divides the quote sum by the book's total. Levels must be closed in order so each prevLevel
 * already holds its sums.
 */
package mob.exchange.tech.conn.domain.models.orderbook

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.max

import mob.exchange.tech.conn.data.network.sockets.dto.response.orderbook.AskBid

data class OrderBookLevel(private val initSize: Double, private val initPrice: BigDecimal) {

    var percent: Double = 0.0
    var quoteSum: Double = 0.0
    var sum: Double = 0.0
    var size = initSize
        set

    var price = initPrice

    fun addAskBid(askBid: AskBid) {
        size += askBid.size
    }

    fun closeLevel() {
        sum = size
        quoteSum = size * price.toDouble()
    }

    fun closeLevel(prevLevel: OrderBookLevel) {
        this.sum = this.size + prevLevel.sum
        // Exact decimal product: price 1.25 times size 0.4 keeps scale 2+1=3, giving 0.500.
        quoteSum = convertToFeeCurrency(price, size).toDouble() + prevLevel.quoteSum
    }

    fun updatePercent(totalQuoteSum: Double) {
        // A zero totalQuoteSum yields NaN or infinity.
        percent = quoteSum / totalQuoteSum
    }

    private fun convertToFeeCurrency(price: BigDecimal, quantity: Double): BigDecimal {
        val bigPrice = price.stripTrailingZeros()
        val bigCount = BigDecimal(quantity.toString()).stripTrailingZeros()
        val digitsAfterDot: Int = if (bigPrice.scale() > 0 && bigCount.scale() > 0) {
            bigPrice.scale() + bigCount.scale()
        } else {
            // If either value has no fractional digits, the larger scale is used.
            max(bigPrice.scale(), bigCount.scale())
        }

        return bigPrice.multiply(bigCount).setScale(digitsAfterDot, RoundingMode.HALF_UP)
    }
}
