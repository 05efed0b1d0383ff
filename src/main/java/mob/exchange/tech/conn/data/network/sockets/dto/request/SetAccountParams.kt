/*
 * Per-symbol account params; margin balance and leverage, as strings, default to null.
 */
package mob.exchange.tech.conn.data.network.sockets.dto.request

import mob.exchange.tech.wss.subscriptions.params.Params

data class SetAccountParams(
    val symbol: String,
    val marginBalance: String? = null,
    val leverage: String? = null
) : Params
