/*
 * Keeps ask and bid levels in two maps sorted by price as Double. merge applies incremental
 * updates where a zero size deletes a level and any other size replaces it. getAskList returns
 * asks from the lowest price up and getBidList returns bids from the highest price down, each
 * optionally capped. Concurrent skip list maps let readers iterate while merge runs on another
 * thread without failing.
 */
package mob.exchange.tech.conn.domain.models.orderbook

import java.math.BigDecimal
import java.util.concurrent.ConcurrentSkipListMap

import mob.exchange.tech.conn.data.network.sockets.dto.response.orderbook.AskBid
import mob.exchange.tech.conn.utils.extensions.isZero

class OrderBook {

    /**
     * Ascending by Double price; each AskBid keeps the original BigDecimal price.
     */
    private var ask = ConcurrentSkipListMap<Double, AskBid>()
    private var bid = ConcurrentSkipListMap<Double, AskBid>()

    /**
     * Each inner list is read as [price, size]; asks are applied before bids.
     */
    fun merge(askList: List<List<BigDecimal>>, bidList: List<List<BigDecimal>>) {
        addNewAsk(askList)
        addNewBid(bidList)
    }

    private fun addNewAsk(askList: List<List<BigDecimal>>) {
        askList.forEach { values ->
            if (values[1].isZero()) {
                ask.remove(values[0].toDouble())
            } else {
                // A put at an existing price replaces that level's size.
                ask.put(values[0].toDouble(), AskBid(values[0], values[1].toDouble()))
            }
        }
    }

    private fun addNewBid(bidList: List<List<BigDecimal>>) {
        bidList.forEach { values ->
            if (values[1].isZero()) {
                bid.remove(values[0].toDouble())
            } else {
                bid.put(values[0].toDouble(), AskBid(values[0], values[1].toDouble()))
            }
        }
    }

    /**
     * Stops after limit entries; a negative limit makes the ArrayList constructor throw.
     */
    fun getAskList(limit: Int = ask.values.size): List<AskBid> {
        val result = ArrayList<AskBid>(limit)
        var i = 0
        for (value in ask.values) {
            if (i++ >= limit)
                break
            result.add(value)
        }
        return result
    }

    // Bids are taken from the highest price downwards
    fun getBidList(limit: Int = bid.values.size): List<AskBid> {
        // Copies the ascending values, then reads from the end: with 3 bids and limit 5, indices
        // 2, 1 and 0 are taken and -1 and -2 are skipped.
        val list = ArrayList(bid.values)
        val result = ArrayList<AskBid>(limit)
        (1..limit).forEach {
            val index = list.size - it
            if (index >= 0) {
                result.add(list[index])
            }
        }
        return result
    }


}
