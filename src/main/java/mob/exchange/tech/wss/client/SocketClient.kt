/*
 * Holds one OkHttp WebSocket connection and sends subscriptions over it, either as JSON-RPC
 * requests or as channel requests. The pool list keeps at most one socket: the constructor and
 * restore open a fresh one, and close cancels it and empties the list. The active flag gates
 * sending, so a payload built after close is still serialized but then dropped. Incoming text goes
 * to a single registered listener.
 */
package mob.exchange.tech.wss.client

import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean

import mob.exchange.tech.wss.ext.defaultHttpClient
import mob.exchange.tech.wss.subscriptions.Subscription

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import timber.log.Timber

class SocketClient(
    private val url: String,
    private val client: OkHttpClient = defaultHttpClient(),
    private val request: Request = Request.Builder().url(url).build()
) : WebSocketListener() {


    private var messageListener: MessageListener? = null

    private var active = AtomicBoolean(false)

    private val socketPool: MutableList<WebSocket> = ArrayList()

    init {
        // The client registers itself as the listener, so onMessage receives frames from this
        // connection.
        socketPool.add(client.newWebSocket(request, this))
        active.set(true)
    }

    fun sendMessage(subscription: Subscription) {
        val payload = RPCRequest(
            method = subscription.method,
            params = subscription.params,
            id = subscription.id
        ).toJson()
        if (active.get()) {

            Timber.d("Send request to socket[${socketPool[0].hashCode()}, $url] from client[${client.hashCode()}]: $payload")
            socketPool[0].send(payload)
        }
    }

    fun sendMessageWithChannel(subscription: Subscription) {
        val payload = ChannelRequest(
            subscription.method, subscription.params, subscription.channel, subscription.id
        ).toJson()
        if (active.get()) {
            Timber.d("Send request to socket[${socketPool[0].hashCode()}, $url] from client[${client.hashCode()}]: $payload")
            socketPool[0].send(payload)
        }
    }

    fun close() {
        Timber.d("close")
        socketPool.forEach {
            Timber.d("Socket[${it.hashCode()}, $url] connection canceled for client[${client.hashCode()}]")
            it.cancel()
        }
        socketPool.clear()
        active.set(false)
    }

    fun restore() {
        Timber.d("restore")
        if (socketPool.isNotEmpty()) {
            socketPool.forEach { it.cancel() }
            socketPool.clear()
        }
        // The same prepared request is reused, so the reconnect goes to the URL given at
        // construction.
        socketPool.add(client.newWebSocket(request, this))
        Timber.d("New socket[${socketPool[0].hashCode()}, $url] connection created for client[${client.hashCode()}]")
        active.set(true)
    }

    fun setMessageListener(listener: MessageListener) {
        this.messageListener = listener
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        try {
            // Exceptions thrown by the listener are logged and swallowed, so one failing message
            // does not propagate into the OkHttp callback.
            messageListener?.onNewMessage(text)
        } catch (e: Exception) {
            e.let { Timber.e(it) }
        }
    }

    interface MessageListener {
        @Throws(InterruptedException::class)
        fun onNewMessage(message: String)
    }
}
