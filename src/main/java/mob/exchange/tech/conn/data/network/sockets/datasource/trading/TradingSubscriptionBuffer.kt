/*
 * Buffers trading subscriptions in a thread-safe list, like the public buffer, but sorts them into
 * four types. Login and logout actions get their own types ahead of the public/private split. A
 * reply is treated as a login reply when its id, parsed by
 * TradingSubscription.parseMarginResponseId, yields METHOD_LOGIN as its first component.
 */
package mob.exchange.tech.conn.data.network.sockets.datasource.trading

import java.util.concurrent.CopyOnWriteArrayList

import mob.exchange.tech.wss.response.SocketResponse
import mob.exchange.tech.wss.subscriptions.TradingSubscription
import mob.exchange.tech.wss.subscriptions.buffer.SubscriptionBuffer

class TradingSubscriptionBuffer(
    reconnectionCount: Int,
) : SubscriptionBuffer<TradingSubscription>(reconnectionCount) {

    private val privateSubscriptionsBuffer = CopyOnWriteArrayList<TradingSubscription>()

    override fun getBufferType(subscription: TradingSubscription): SubscriptionBufferType {
        // The branch order matters. A LOGIN or LOGOUT subscription keeps that type even if
        // isPublicMethod is true, and only the remaining subscriptions are split by the flag.
        return when {
            subscription.action == TradingSubscription.Action.LOGOUT -> SubscriptionBufferType.LOGOUT
            subscription.action == TradingSubscription.Action.LOGIN -> SubscriptionBufferType.LOGIN
            subscription.isPublicMethod -> SubscriptionBufferType.PUBLIC
            else -> SubscriptionBufferType.PRIVATE
        }
    }

    override fun putSubscriptionToBuffer(subscription: TradingSubscription) {
        privateSubscriptionsBuffer.add(subscription)
    }

    override fun getAllBufferedSubscriptions(): List<TradingSubscription> = privateSubscriptionsBuffer

    override fun clearBuffer() {
        privateSubscriptionsBuffer.clear()
    }

    override fun isLoginResponse(response: SocketResponse): Boolean {
        val requestId = response.id
        // Null and empty ids return false here, so parseMarginResponseId is never called with
        // them.
        if (requestId.isNullOrEmpty()) return false
        // Destructuring keeps only the first component of the parsed id; any other parts are
        // ignored.
        val (responseMethod) = TradingSubscription.parseMarginResponseId(requestId)
        return responseMethod == TradingSubscription.ResponseMethod.METHOD_LOGIN
    }
}
