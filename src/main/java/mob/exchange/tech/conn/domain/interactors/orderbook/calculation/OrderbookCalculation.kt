/*
 * Turns order book levels into display levels. Each price is rounded to the chosen accuracy,
 * levels that land on the same price are merged, and the sizes can be turned into running totals,
 * either as they are or after being multiplied by price. Asks are rounded UP and bids DOWN, and
 * every path goes through groupByAccuracy. A positive accuracy keeps that many fractional digits,
 * while zero or a negative accuracy rounds the integer part. Out-of-bounds accuracy or an empty
 * list returns the input unchanged.
 */
package mob.exchange.tech.conn.domain.interactors.orderbook.calculation

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.max

import mob.exchange.tech.conn.data.network.sockets.dto.response.orderbook.AskBid

@Suppress("TooManyFunctions")
@Deprecated("Use OrderBookLevelCalculation instead OrderbookCalculation")
object OrderbookCalculation {
    /**
     * UP rounds away from zero, so with accuracy 2 an ask at 1.231 is grouped at 1.24.
     */
    fun groupAskByAccuracy(askList: List<AskBid>, accuracy: OrderbookAccuracy): List<AskBid> {
        return groupByAccuracy(askList, accuracy, RoundingMode.UP)
    }

    /**
     * DOWN truncates, so with accuracy 2 a bid at 1.239 is grouped at 1.23.
     */
    fun groupBidByAccuracy(bidList: List<AskBid>, accuracy: OrderbookAccuracy): List<AskBid> {
        return groupByAccuracy(bidList, accuracy, RoundingMode.DOWN)
    }

    fun calculateAskSumsForBase(askList: List<AskBid>, accuracy: OrderbookAccuracy): List<AskBid> {
        return calculateSums(askList, accuracy, RoundingMode.UP)
    }

    fun calculateBidSumsForBase(bidList: List<AskBid>, accuracy: OrderbookAccuracy): List<AskBid> {
        return calculateSums(bidList, accuracy, RoundingMode.DOWN)
    }

    fun calculateAskSumsForFee(askList: List<AskBid>, accuracy: OrderbookAccuracy): List<AskBid> {
        // This check runs before conversion, so in these cases sizes stay in base units rather
        // than price times size.
        return if (accuracy.isOutOfBounds() || askList.isEmpty()) {
            askList
        } else {
            val feeAskList = convertToFeeCurrency(askList)
            calculateSums(feeAskList, accuracy, RoundingMode.UP)
        }
    }

    fun calculateBidSumsForFee(bidList: List<AskBid>, accuracy: OrderbookAccuracy): List<AskBid> {
        return if (accuracy.isOutOfBounds() || bidList.isEmpty()) {
            bidList
        } else {
            val feeBidList = convertToFeeCurrency(bidList)
            calculateSums(feeBidList, accuracy, RoundingMode.DOWN)
        }
    }

    fun calculateMinValueAccuracy(
        ask: List<AskBid>,
        bid: List<AskBid>,
    ): Int {
        // The result is the negated integer-digit count of the widest price. For example, prices
        // 1234.5 and 0.05 give max(4, 1), which returns -4.
        return -max(
            ask.maxOfOrNull { it.price.decimalSize() } ?: 0,
            bid.maxOfOrNull { it.price.decimalSize() } ?: 0,
        )
    }

    fun calculateMaxAccuracy(
        ask: List<AskBid>,
        bid: List<AskBid>,
    ): Int {
        // The result is the largest price scale, so 1.250 gives 3. Only a negative maximum, as for
        // 1E+3, is raised to 0.
        return max(
            ask.maxOfOrNull { it.price.scale() } ?: 0,
            bid.maxOfOrNull { it.price.scale() } ?: 0,
        ).coerceAtLeast(0)
    }

    fun calculatePriceFromAccuracy(
        price: BigDecimal,
        accuracy: Int,
        roundingMode: RoundingMode,
    ): BigDecimal {
        // With accuracy 2, 1.231 rounded UP becomes 1.24. With accuracy -2, 1234 rounded DOWN
        // becomes 1200, and accuracy 0 rounds to a whole number.
        return if (accuracy > 0) {
            price.roundFractionalPart(accuracy, roundingMode)
        } else {
            price.roundDecimalPart(-accuracy, roundingMode)
        }
    }

    /** Groups all levels after the first one by the rounded price and sums their sizes.
     * With DOWN rounding a trailing zero-price level is merged into the previous level.
     **/
    private fun groupByAccuracy(
        askBidList: List<AskBid>,
        accuracy: OrderbookAccuracy,
        roundingMode: RoundingMode,
    ): List<AskBid> {
        return if (accuracy.isOutOfBounds() || askBidList.isEmpty()) {
            askBidList
        } else {
            // The first level is kept unrounded and outside the groups. It is a copy so that the
            // size merge below cannot change the caller's object.
            val initialItem = askBidList.first().copy()
            val groupedOrderbookList =
                askBidList.asSequence()
                    .drop(1)
                    .map {
                        val newPrice = calculatePriceFromAccuracy(it.price, accuracy.current, roundingMode)
                        // Grouping compares BigDecimal with equals, so rounded prices must share a
                        // scale to merge. groupBy also keeps the groups in first-seen order.
                        AskBid(newPrice, it.size)
                    }.groupBy { it.price }
                    .map { groupedItem ->
                        AskBid(groupedItem.key, groupedItem.value.sumOf { it.size })
                    }
                    .toMutableList().apply {
                        add(0, initialItem)
                    }
            // A zero-price tail, such as a tiny bid rounded down or zero padding, is folded into
            // the previous level.
            groupedOrderbookList.also { list ->
                if (roundingMode == RoundingMode.DOWN) {
                    if (list.isNotEmpty()) {
                        if (list.last().price.compareTo(BigDecimal.ZERO) == 0) {
                            val lastSize = list.last().size
                            list.removeAt(list.lastIndex)
                            if (list.isNotEmpty()) {
                                // Adding through BigDecimal avoids Double artifacts, so 0.1 plus
                                // 0.2 gives 0.3.
                                list.last().size = list.last().size.toBigDecimal().plus(lastSize.toBigDecimal())
                                    .stripTrailingZeros()
                                    .toDouble()
                            }
                        }
                    }
                }
            }
        }
    }

    private fun calculateSums(
        askBidList: List<AskBid>,
        accuracy: OrderbookAccuracy,
        roundingMode: RoundingMode,
    ): List<AskBid> {
        return if (accuracy.isOutOfBounds() || askBidList.isEmpty()) {
            askBidList
        } else {
            val groupedOrderbookList = groupByAccuracy(askBidList, accuracy, roundingMode)
            if (groupedOrderbookList.isNotEmpty()) {
                val sumOrderbookList = mutableListOf<AskBid>()
                var summedAmount = 0.0.toBigDecimal()
                // Running totals follow list order, so sizes 1, 2 and 0.5 become 1, 3 and 3.5.
                groupedOrderbookList.forEach {
                    summedAmount += it.size.toBigDecimal()
                    sumOrderbookList.add(AskBid(it.price, summedAmount.stripTrailingZeros().toDouble()))
                }
                sumOrderbookList
            } else {
                groupedOrderbookList
            }
        }
    }

    private fun convertToFeeCurrency(askBidList: List<AskBid>): List<AskBid> {
        if (askBidList.isEmpty()) return askBidList
        return askBidList.map {
            val price = it.price.stripTrailingZeros()
            val size = it.size.toBigDecimal().stripTrailingZeros()
            // With price 1.25 (scale 2) and size 0.4 (scale 1) the scale is 3, giving 0.500. With
            // price 1E+2 (scale -2) and size 0.5 the scale is 1, giving 50.0.
            val scale =
                if (price.scale() > 0 && size.scale() > 0) {
                    price.scale() + size.scale()
                } else {
                    price.scale().coerceAtLeast(size.scale())
                }
            // The price is kept exactly as given, and only the size becomes price times size.
            AskBid(
                price = it.price,
                size = price.multiply(size).setScale(scale, RoundingMode.HALF_UP).toDouble(),
            )
        }
    }

    private fun BigDecimal.roundDecimalPart(
        accuracy: Int,
        roundingMode: RoundingMode,
    ): BigDecimal {
        // With accuracy 2, 1234 rounded UP becomes 12.34, then 13, then 1300.
        return movePointLeft(accuracy)
            .setScale(0, roundingMode)
            .movePointRight(accuracy)
    }

    private fun BigDecimal.roundFractionalPart(
        accuracy: Int,
        roundingMode: RoundingMode,
    ): BigDecimal {
        return setScale(accuracy, roundingMode)
    }

    private fun BigDecimal.decimalSize(): Int {
        // The integer-digit count is precision minus scale. A negative difference, as for 0.05
        // (precision 1, scale 2), becomes 1.
        return (precision() - scale()).let { if (it < 0) 1 else it }
    }
}
