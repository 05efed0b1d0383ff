/*
 * Read access to candles by symbol and period: a filtered stream of parsed socket messages and the
 * last merged list.
 */
package mob.exchange.tech.conn.data.cache.pub.candles

import io.reactivex.Flowable
import mob.exchange.tech.conn.data.network.sockets.dto.response.candle.Candle
import mob.exchange.tech.conn.domain.models.common.base_result.BaseMessageResult

interface CandlesProvider {
    fun subscribeToCandles(
        symbol: String,
        period: String
    ): Flowable<BaseMessageResult<Map<String, List<Candle>>>>

    fun getCandles(symbol: String, period: String): List<Candle>?
}
