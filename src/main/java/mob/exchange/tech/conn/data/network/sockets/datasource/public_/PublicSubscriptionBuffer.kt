/*
 * Holds buffered public subscriptions in a thread-safe list and supplies the hooks that the base
 * SubscriptionBuffer calls. Each subscription is classed as PUBLIC or PRIVATE only by its
 * isPublicMethod flag. A reply counts as a login reply only when its id is exactly "login".
 */
package mob.exchange.tech.conn.data.network.sockets.datasource.public_

import java.util.concurrent.CopyOnWriteArrayList

import mob.exchange.tech.wss.response.SocketResponse
import mob.exchange.tech.wss.subscriptions.PublicSubscription
import mob.exchange.tech.wss.subscriptions.buffer.SubscriptionBuffer

class PublicSubscriptionBuffer(
    reconnectionCount: Int,
) : SubscriptionBuffer<PublicSubscription>(reconnectionCount) {

    /**
     * Every add copies the backing array, so a reader can iterate while another thread adds or
     * clears without a ConcurrentModificationException.
     */
    private val privateSubscriptionsBuffer = CopyOnWriteArrayList<PublicSubscription>()

    override fun getBufferType(subscription: PublicSubscription): SubscriptionBufferType {
        return if (subscription.isPublicMethod) {
            SubscriptionBufferType.PUBLIC
        } else {
            SubscriptionBufferType.PRIVATE
        }
    }

    override fun putSubscriptionToBuffer(subscription: PublicSubscription) {
        privateSubscriptionsBuffer.add(subscription)
    }

    /**
     * Returns the live list rather than a copy, so the caller sees later adds and clears; an
     * iteration walks the snapshot taken when it started.
     */
    override fun getAllBufferedSubscriptions(): List<PublicSubscription> = privateSubscriptionsBuffer

    override fun clearBuffer() {
        privateSubscriptionsBuffer.clear()
    }

    /**
     * A null id is not equal to "login", so it gives false.
     */
    override fun isLoginResponse(response: SocketResponse): Boolean = response.id == "login"
}
