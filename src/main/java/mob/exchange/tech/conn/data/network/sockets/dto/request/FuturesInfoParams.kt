/*
 * Request params carrying a list of symbols, serialized by Gson under symbols.
 */
package mob.exchange.tech.conn.data.network.sockets.dto.request

import com.google.gson.annotations.SerializedName
import mob.exchange.tech.wss.subscriptions.params.Params

data class FuturesInfoParams(
    @SerializedName("symbols")
    var symbols: List<String>
): Params
