/*
 * Candle request params for a symbol and period, with limit null unless given.
 */
package mob.exchange.tech.conn.data.network.sockets.dto.request

import mob.exchange.tech.wss.subscriptions.params.Params

data class CandlesParams(
    var symbol: String,
    var period: String,
    var limit: Int? = null
) : Params
