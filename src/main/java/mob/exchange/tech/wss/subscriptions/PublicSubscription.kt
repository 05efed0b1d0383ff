/*
 * Describes a request to a public socket channel: action picks the wire method name, while id and
 * channel come from optional stored values. method yields "subscribe" or "unsubscribe" for every
 * Type, and an empty string when action is GET or NONE. isPublicMethod is always true. Because
 * this is a data class, equality also compares rawId and channelInfo.
 */
package mob.exchange.tech.wss.subscriptions

import mob.exchange.tech.wss.subscriptions.params.Channel
import mob.exchange.tech.wss.subscriptions.params.Params

data class PublicSubscription(
    val type: Type,
    val action: Action = Action.NONE,
    override val params: Params,
    private val rawId: String? = null,
    private val channelInfo: Channel? = null
) : Subscription {

    /**
     * Falls back to an empty string when no rawId was given, so id is never null.
     */
    override val id: String
        get() = rawId ?: ""

    override val method: String
        get() = when {
            // Every Type appears below with both SUBSCRIBE and UNSUBSCRIBE, so the result depends
            // only on action; for example, TICKER with GET reaches else and gives "".
            type == Type.ORDERBOOK && action == Action.SUBSCRIBE -> Method.SUBSCRIBE.value
            type == Type.ORDERBOOK && action == Action.UNSUBSCRIBE -> Method.UNSUBSCRIBE.value
            type == Type.CANDLES && action == Action.SUBSCRIBE -> Method.SUBSCRIBE.value
            type == Type.CANDLES && action == Action.UNSUBSCRIBE -> Method.UNSUBSCRIBE.value
            type == Type.TRADES && action == Action.SUBSCRIBE -> Method.SUBSCRIBE.value
            type == Type.TRADES && action == Action.UNSUBSCRIBE -> Method.UNSUBSCRIBE.value
            type == Type.TICKER && action == Action.SUBSCRIBE -> Method.SUBSCRIBE.value
            type == Type.TICKER && action == Action.UNSUBSCRIBE -> Method.UNSUBSCRIBE.value
            type == Type.FUTURES_INFO && action == Action.SUBSCRIBE -> Method.SUBSCRIBE.value
            type == Type.FUTURES_INFO && action == Action.UNSUBSCRIBE -> Method.UNSUBSCRIBE.value
            else -> Method.EMPTY.value
        }

    /**
     * Null when no channelInfo was supplied.
     */
    override val channel: String?
        get() = channelInfo?.channel

    override val isPublicMethod: Boolean
        get() = true

    // Reports the stored id and channel under their public names.
    override fun toString(): String =
        "PublicSubscription(type=$type, action=$action, params=$params, id=$rawId, channel=$channelInfo)"

    enum class Type {
        ORDERBOOK, TRADES, TICKER, FUTURES_INFO, CANDLES
    }

    enum class Action {
        SUBSCRIBE, UNSUBSCRIBE, GET, NONE
    }

    enum class Method(val value: String) {
        SUBSCRIBE("subscribe"), UNSUBSCRIBE("unsubscribe"), EMPTY("")
    }
}
