/*
 * Request params for a list of symbols, with limit defaulting to 10 unless given.
 */
package mob.exchange.tech.conn.data.network.sockets.dto.request

import com.google.gson.annotations.SerializedName
import mob.exchange.tech.wss.subscriptions.params.Params

data class SymbolsParams(
    @SerializedName("symbols")
    var symbols: List<String>,
    @SerializedName("limit")
    var limit: Int = 10
) : Params
