/*
 * Turns bid and ask order book levels into display rows with offsets, so sizes and prices line up
 * in columns. map may first trim each side to its first `limit` levels, and mapOrderBook then
 * sends each side through mapList. mapList makes two passes over a list. The first pass finds the
 * widest integer part, size lengths and price scale on that side. The second pass formats each
 * level against those maxima. The OrderBookType chooses which size figure is shown.
 */
package mob.exchange.tech.conn.mappers.orderbook

import java.math.BigDecimal
import mob.exchange.tech.conn.domain.interactors.orderbook.calculation.OrderBookSizeFormatter
import mob.exchange.tech.conn.domain.models.orderbook.OrderBookLevel
import mob.exchange.tech.conn.domain.models.orderbook.OrderBookType
import mob.exchange.tech.conn.domain.models.orderbook.PairAskBid
import mob.exchange.tech.conn.ui.fragments.orderbook.AskBidUIWithOffset

class OrderBookMapper(private val limit: Int = 0) {

    private val sizeFormatter = OrderBookSizeFormatter()

    fun map(
        bidList: List<OrderBookLevel>,
        askList: List<OrderBookLevel>,
        type: OrderBookType,
    ): PairAskBid<AskBidUIWithOffset> {
        // A limit of 0 means no trimming. Otherwise take keeps the first `limit` levels in their
        // given order, or the whole list if it is shorter.
        return if (limit != 0) mapOrderBook(
            bidList.take(limit),
            askList.take(limit),
            type
        )
        else mapOrderBook(
            bidList,
            askList,
            type
        )
    }

    private fun mapOrderBook(
        bidList: List<OrderBookLevel>,
        askList: List<OrderBookLevel>,
        type: OrderBookType,
    ): PairAskBid<AskBidUIWithOffset> {
        // Bids and asks are aligned separately, so a wide price on one side never shifts the other
        // column.
        val bid = mapList(bidList, type)
        val ask = mapList(askList, type)

        return PairAskBid(bid, ask)
    }

    private fun mapList(list: List<OrderBookLevel>, type: OrderBookType): List<AskBidUIWithOffset> {
        var maxDecimalLength = 0
        var maxFractionLength = 0
        var maxIntegerLength = 0
        var maxPriceScale = 0

        // First pass collects the maxima only. An empty list leaves them all at 0 and the map
        // below returns an empty list.
        for (item in list) {
            val size = item.getSize(type)
            maxDecimalLength = sizeFormatter.getMaxDecimalLength(size, maxDecimalLength)
            maxFractionLength = sizeFormatter.getMaxFractionLength(size, maxFractionLength)
            maxIntegerLength = maxOf(item.price.getPriceDecimalLength(), maxIntegerLength)
            maxPriceScale = maxOf(item.price.scale(), maxPriceScale)
        }

        return list.map {
            // maxPriceScale is at least this item's scale, so setScale only pads with zeros and
            // never needs rounding. For example, prices 1.5 and 12.25 give scale 2, so the first
            // becomes 1.50.
            val price = it.price.setScale(maxPriceScale)
            // The left offset is the number of integer digits this price lacks. In the example
            // above, 1.50 has 1 integer digit against a maximum of 2, so it gets an offset of 1.
            val priceWidth = maxIntegerLength - price.getPriceDecimalLength()
            val sizeFormat = sizeFormatter.formatSize(
                size = it.getSize(type),
                maxDecimalLength = maxDecimalLength,
                maxFractionLength = maxFractionLength,
            )

            AskBidUIWithOffset(
                size = sizeFormat.size,
                sizeLeftOffset = sizeFormat.leftOffset,
                sizeRightOffset = sizeFormat.rightOffset,
                price = price.toPlainString(),
                priceLeftOffset = priceWidth,
                priceRightOffset = 0,
                percent = it.percent,
            )
        }
    }

    /**
     * Chooses the size figure for the requested column type: the level amount, the base-currency
     * sum or the quote-currency sum.
     */
    private fun OrderBookLevel.getSize(type: OrderBookType): Double {
        return when (type) {
            OrderBookType.AMOUNT -> size
            OrderBookType.SUM_BASE_CURRENCY -> sum
            OrderBookType.SUM_FEE_CURRENCY -> quoteSum
        }
    }

    private fun BigDecimal.getPriceDecimalLength(): Int {
        val length = precision() - scale()
        // Values below 1, such as 0.05 (precision 1, scale 2, length -1), count as one integer
        // digit for the leading 0.
        return if (length <= 0) 1 else length
    }

}
