/*
 * Builds and owns two WebSocketManager connections, a public one and a trading one on the margin
 * URL. Each connection gets its own dispatcher, subscription manager, a buffer created with 10,
 * and keys from Settings. The public dispatcher feeds PublicData, and the trading dispatcher feeds
 * TradingData and the login listener. Call setup before anything else, because until then both
 * sockets are null and every other method does nothing. onStop closes the sockets with a timer,
 * onDestroy closes them at once and clears the login subscriptions, and network changes restore
 * the sockets or close them.
 */
package mob.exchange.tech.conn.data.network.sockets.datasource

import mob.exchange.tech.conn.BuildConfig
import mob.exchange.tech.conn.data.cache.pub.PublicData
import mob.exchange.tech.conn.data.cache.trading.TradingData
import mob.exchange.tech.conn.data.network.sockets.datasource.public_.PublicSubscriptionBuffer
import mob.exchange.tech.conn.data.network.sockets.datasource.public_.PublicSubscriptionManager
import mob.exchange.tech.conn.data.network.sockets.datasource.trading.TradingSubscriptionBuffer
import mob.exchange.tech.conn.data.network.sockets.datasource.trading.TradingSubscriptionManager
import mob.exchange.tech.conn.data.storage.hawk.Settings
import mob.exchange.tech.wss.WebSocketManager
import mob.exchange.tech.wss.WebSocketManagerBuilder
import mob.exchange.tech.wss.dispatcher.PublicMessageDispatcher
import mob.exchange.tech.wss.dispatcher.TradingMessageDispatcher
import org.koin.core.KoinComponent

class SocketsHolder : NetworkListener, KoinComponent {

    /**
     * Resolved from Koin when the holder is constructed, so SocketLoginListener must already be
     * registered.
     */
    private val socketLoginListener = getKoin().get<SocketLoginListener>(SocketLoginListener::class, null, null)

    private var tradingSocket: WebSocketManager? = null
    private var publicSocket: WebSocketManager? = null

    /**
     * A second call builds new managers and replaces the references without closing the existing
     * ones.
     */
    fun setup() {
        setupPublicSocket()
        setupTradingSocket()
    }

    fun onStop() {
        tradingSocket?.closeWithTimer()
        publicSocket?.closeWithTimer()
    }

    fun onDestroy() {
        // This clears the login stream subscription, and it is only linked again when setup builds
        // a new trading socket.
        socketLoginListener.onDestroy()

        tradingSocket?.close()
        publicSocket?.close()
    }

    private fun setupPublicSocket() {
        val dispatcher = PublicMessageDispatcher()

        publicSocket = WebSocketManagerBuilder(
            BuildConfig.BACKEND_WS_URL,
            dispatcher,
            PublicSubscriptionManager,
            PublicSubscriptionBuffer(10),
            Settings.publicKey(),
            Settings.privateKey()
        ).build()

        // Links the cache to this dispatcher, so a rebuilt socket needs linking again.
        PublicData.linkWithWebSocket(dispatcher)
    }

    private fun setupTradingSocket() {
        val dispatcher = TradingMessageDispatcher()

        // Its dispatcher also feeds the login listener.
        tradingSocket = WebSocketManagerBuilder(
            BuildConfig.BACKEND_WS_MARGIN_URL,
            dispatcher,
            TradingSubscriptionManager,
            TradingSubscriptionBuffer(10),
            Settings.publicKey(),
            Settings.privateKey()
        ).build()

        TradingData.linkWithWebSocket(dispatcher)
        // Login responses reach SocketLoginListener, which turns them into Boolean results.
        socketLoginListener.linkWithMarginLogin(dispatcher.getResponseLogin())
    }

    /**
     * Losing the network calls close, not closeWithTimer, and regaining it calls restore on both
     * managers.
     */
    override fun onNetworkChanged(connected: Boolean) {
        if (connected) {
            publicSocket?.restore()
            tradingSocket?.restore()
        } else {
            publicSocket?.close()
            tradingSocket?.close()
        }
    }
}
