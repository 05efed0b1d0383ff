/*
 * Request params naming an order to cancel; Gson writes its id under client_order_id.
 */
package mob.exchange.tech.conn.data.network.sockets.dto.request

import com.google.gson.annotations.SerializedName
import mob.exchange.tech.wss.subscriptions.params.Params

data class CancelOrderParams(
    @SerializedName("client_order_id")
    val clientOrderId: String
) : Params
