/*
 * Groups ask and bid entries into price levels at a chosen accuracy and derives the accuracy range
 * from the prices. Asks round up and bids round down; both then go through groupByPrice, which
 * rounds each price onto the accuracy grid. It starts a new level when the rounded price changes
 * and calls closeLevel with the level before it. Afterwards every level gets updatePercent against
 * the last level's quoteSum. A positive accuracy means fraction digits, and zero or a negative
 * value means rounding to a power of ten.
 */
package mob.exchange.tech.conn.domain.interactors.orderbook.calculation

import java.math.BigDecimal
import java.math.RoundingMode
import mob.exchange.tech.conn.data.network.sockets.dto.response.orderbook.AskBid
import mob.exchange.tech.conn.domain.models.orderbook.OrderBookLevel

object OrderBookLevelCalculation {

    fun groupAsk(askList: List<AskBid>, accuracy: OrderbookAccuracy): List<OrderBookLevel> =
        groupAskByPrice(askList, accuracy)


    fun groupBid(bidList: List<AskBid>, accuracy: OrderbookAccuracy): List<OrderBookLevel> =
        groupBidByPrice(bidList, accuracy)

    /**
     * Returns the negated largest count of integer digits and the largest scale over all prices.
     * For example, 123.45 and 0.005 give (-3, 3), and two empty lists give (0, 0).
     */
    fun calculateMinMaxAccuracy(ask: List<AskBid>, bid: List<AskBid>): Pair<Int, Int> {
        var decimalMaxSize = 0
        var decimalMaxScale = 0

        (ask + bid).forEach { item ->
            decimalMaxSize = decimalMaxSize.coerceAtLeast(decimalSize(item.price))
            decimalMaxScale = decimalMaxScale.coerceAtLeast(item.price.scale())
        }

        // The first value is non-positive, so calculatePriceFromAccuracy treats it as rounding to
        // a power of ten.
        return (-decimalMaxSize) to decimalMaxScale
    }

    private fun groupAskByPrice(
        askList: List<AskBid>,
        accuracy: OrderbookAccuracy,
    ): List<OrderBookLevel> =
        groupByPrice(askList, accuracy, RoundingMode.UP)

    private fun groupBidByPrice(
        bidList: List<AskBid>,
        accuracy: OrderbookAccuracy,
    ): List<OrderBookLevel> {
        // Rounding down can take a bid below one step to zero; with accuracy -2, a price of 45
        // becomes 0.
        val result = groupByPrice(bidList, accuracy, RoundingMode.DOWN).toMutableList()

        // A level rounded down to a zero price is merged into the level before it
        if (result.isNotEmpty() && result.last().price.compareTo(BigDecimal.ZERO) == 0) {
            val zeroLastLevel = result.removeAt(result.lastIndex)
            if (result.isNotEmpty()) {
                val newLastLevel = result[result.lastIndex]
                newLastLevel.size += zeroLastLevel.size
                // sum and quoteSum are replaced by the removed level's values rather than added,
                // while size is added.
                newLastLevel.sum = zeroLastLevel.sum
                newLastLevel.quoteSum = zeroLastLevel.quoteSum
            }
        }

        return result
    }

    private fun groupByPrice(
        askBidList: List<AskBid>,
        accuracy: OrderbookAccuracy,
        roundingMode: RoundingMode,
    ): List<OrderBookLevel> = if (accuracy.isOutOfBounds() || askBidList.isEmpty()) {
           mutableListOf()
    } else {
        val levels = mutableListOf<OrderBookLevel>()
        
        // The first entry becomes its own level at its unrounded price, and it is closed with no
        // previous level.
        val level = askBidList.first().let { OrderBookLevel(it.size, it.price) }.also { firstLevel ->
            firstLevel.closeLevel()
        }
        levels.add(level)
        
        if (askBidList.size >= 2) {
            val secondAskBid = askBidList[1]
            val secondPrice = calculatePriceFromAccuracy(
                price = secondAskBid.price,
                accuracy = accuracy.current,
                roundingMode = roundingMode,
            )
            levels.add(OrderBookLevel(secondAskBid.size, secondPrice))
        }
        
        // Only adjacent entries merge, so entries sharing a rounded price join one level only if
        // they arrive next to each other.
        for (i in 2 until askBidList.size) {
            val askBid = askBidList[i]
            val price = calculatePriceFromAccuracy(
                price = askBid.price,
                accuracy = accuracy.current,
                roundingMode = roundingMode,
            )
            val currentLevel = levels.last()
            
            // Kotlin == on BigDecimal compares scale as well. Every rounded price has scale
            // accuracy, or scale 0 for non-positive accuracy, so equal values match.
            if (currentLevel.price == price) {
                currentLevel.addAskBid(askBid)
            } else {
                // At least two levels exist here, because this loop only runs after the second
                // entry has been added.
                val previousLevel = levels[levels.size - 2]
                currentLevel.closeLevel(previousLevel)
                levels.add(OrderBookLevel(askBid.size, price))
            }
        }
        
        // The loop closes a level only when a new one starts, so the final level is closed here.
        val lastLevel = levels.last()
        if (levels.size >= 2) {
            val previousLevel = levels[levels.size - 2]
            lastLevel.closeLevel(previousLevel)
        }
        
        val maxSum = lastLevel.quoteSum
        
        levels.forEach { it.updatePercent(maxSum) }
        
        levels
    }

    /**
     * With roundingMode DOWN, 1234.56 at accuracy -2 goes 12.3456 → 12 → 1200, and with UP it
     * becomes 1300. At accuracy 2 with UP, 1234.561 becomes 1234.57.
     */
    private fun calculatePriceFromAccuracy(
        price: BigDecimal,
        accuracy: Int,
        roundingMode: RoundingMode,
    ): BigDecimal = if (accuracy > 0) {
        roundFractionalPart(value = price, accuracy = accuracy, roundingMode = roundingMode)
    } else {
        roundDecimalPart(value = price, accuracy = -accuracy, roundingMode = roundingMode)
    }

    private fun roundDecimalPart(
        value: BigDecimal,
        accuracy: Int,
        roundingMode: RoundingMode,
    ): BigDecimal =
        value.movePointLeft(accuracy).setScale(0, roundingMode).movePointRight(accuracy)

    private fun roundFractionalPart(
        value: BigDecimal,
        accuracy: Int,
        roundingMode: RoundingMode,
    ): BigDecimal = value.setScale(accuracy, roundingMode)

    /**
     * Counts integer digits, with negative results raised to 1. For example, 123.4 gives 5 − 1 = 4
     * − … wait: 123.4 gives 4 − 1 = 3, and 0.05 gives 1 − 2 = -1 → 1.
     */
    private fun decimalSize(value: BigDecimal): Int =
        (value.precision() - value.scale()).let { if (it < 0) 1 else it }
}
