package mob.exchange.tech.conn.data.network.sockets.dto.request

import com.google.gson.annotations.SerializedName
import mob.exchange.tech.wss.subscriptions.params.Params

/**
 * Params of the calls that name one symbol, such as closing a position.
 */
data class SymbolParams(
    @SerializedName("symbol") val symbolId: String
) : Params {
    /**
     * This getter has no backing field, so Gson sends only symbolId, under the name symbol.
     */
    val symbol: String get() = symbolId
}
