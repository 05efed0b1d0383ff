/*
 * Read-side contract for trades: a stream of parsed socket results that mention a symbol, and that
 * symbol's last cached list.
 */
package mob.exchange.tech.conn.data.cache.pub.trades

import io.reactivex.Flowable
import mob.exchange.tech.conn.data.network.sockets.dto.response.trade.Trade
import mob.exchange.tech.conn.domain.models.common.base_result.BaseMessageResult

interface TradesProvider {
    fun subscribeToTrades(symbol: String): Flowable<BaseMessageResult<Map<String, List<Trade>>>>
    fun getTrades(symbol: String): MutableList<Trade>?
}
