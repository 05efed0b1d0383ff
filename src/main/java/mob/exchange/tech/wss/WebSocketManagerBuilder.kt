/*
 * Wires one socket client, a message dispatcher, a subscription manager and a subscription buffer
 * together, then hands the wired parts to a lifecycle manager. The wiring runs once in the
 * constructor, so every manager returned by build shares the same client and buffer.
 */
package mob.exchange.tech.wss

import mob.exchange.tech.wss.client.SocketClient
import mob.exchange.tech.wss.dispatcher.MessageDispatcher
import mob.exchange.tech.wss.subscriptions.Subscription
import mob.exchange.tech.wss.subscriptions.buffer.SubscriptionBuffer
import mob.exchange.tech.wss.subscriptions.manager.SubscriptionManager

class WebSocketManagerBuilder<T : Subscription>(
    url: String,
    messageDispatcher: MessageDispatcher,
    private val subscriptionManager: SubscriptionManager<T>,
    private val subscriptionBuffer: SubscriptionBuffer<T>,
    private val publicKey: String,
    private val privateKey: String
) {

    /**
     * Constructing the client opens its first connection, so this happens as soon as the builder
     * is created.
     */
    private val socketClient = SocketClient(url)

    init {
        subscriptionBuffer.apply {
            setClient(socketClient)
            setDispatcher(messageDispatcher)
        }
        subscriptionManager.setBuffer(subscriptionBuffer)
    }

    fun build(): WebSocketManager {
        return RealWebSocketManager(
            client = socketClient,
            buffer = subscriptionBuffer,
            subscriptionManager = subscriptionManager,
            publicKey = publicKey,
            privateKey = privateKey
        )
    }
}
