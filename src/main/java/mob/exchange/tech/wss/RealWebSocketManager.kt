/*
 * Coordinates a socket client, a subscription buffer and a subscription manager through three
 * lifecycle calls. These are an immediate close, a close delayed by a timer, and a restore that
 * reopens both and replays the active subscriptions. The timer is the only shared state, and each
 * call first cancels any pending one, so only the latest call decides whether the delayed logout
 * still runs.
 */
package mob.exchange.tech.wss

import java.util.Timer
import java.util.TimerTask

import mob.exchange.tech.wss.client.SocketClient
import mob.exchange.tech.wss.subscriptions.Subscription
import mob.exchange.tech.wss.subscriptions.buffer.SubscriptionBuffer
import mob.exchange.tech.wss.subscriptions.manager.SubscriptionManager

private const val LOGOUT_DELAY = 30_000L // 30 sec

internal class RealWebSocketManager<T : Subscription>(
    private val client: SocketClient,
    private val buffer: SubscriptionBuffer<T>,
    private val subscriptionManager: SubscriptionManager<T>,
    private var publicKey: String,
    private var privateKey: String
) : WebSocketManager {

    private var timer: Timer? = null

    override fun closeWithTimer() {
        timer?.cancel()
        // Each call replaces the timer, so repeated calls push the logout back to a full delay
        // after the latest call.
        timer = Timer().apply {
            schedule(LogoutTask(), LOGOUT_DELAY)
        }
    }

    override fun close() {
        timer?.cancel()
        timer = null
        client.close()
        buffer.close()
    }

    override fun restore() {
        timer?.cancel()
        timer = null

        client.restore()

        buffer.restore()

        // The snapshot is taken once, so the login check and the replay loop see the same list.
        val activeSubscriptions = ArrayList(subscriptionManager.getActiveSubscriptions())
        loginFirstTime(activeSubscriptions)

        activeSubscriptions.onEach { buffer.consumeSubscription(it) }
    }

    // Logs in once with the stored keys unless a login subscription is already active
    private fun loginFirstTime(activeSubscriptions: ArrayList<T>) {
        if (publicKey.isNotEmpty() && privateKey.isNotEmpty()) {
            activeSubscriptions.firstOrNull { it.method == "login" } ?: run {
                subscriptionManager.login(publicKey, privateKey)
                // Clearing the keys makes the condition above false on every later restore, so
                // they are used at most once.
                publicKey = ""
                privateKey = ""
            }
        }
    }

    inner class LogoutTask : TimerTask() {
        override fun run() {
            client.close()
            buffer.close()
        }
    }
}
