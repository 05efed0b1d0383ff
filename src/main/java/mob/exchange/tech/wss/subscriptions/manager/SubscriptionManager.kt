/*
 * Contract for subscription managers that are given a SubscriptionBuffer; login and logout default
 * to no-ops, so managers without authentication need not override them.
 */
package mob.exchange.tech.wss.subscriptions.manager

import mob.exchange.tech.wss.subscriptions.Subscription
import mob.exchange.tech.wss.subscriptions.buffer.SubscriptionBuffer

interface SubscriptionManager<T : Subscription> {
    fun setBuffer(buffer: SubscriptionBuffer<T>)
    fun update(subscription: T)
    fun getActiveSubscriptions(): Set<T>

    fun login(
        publicKey: String,
        privateKey: String
    ) {
        // empty
    }

    fun logout() {
        // empty
    }
}
