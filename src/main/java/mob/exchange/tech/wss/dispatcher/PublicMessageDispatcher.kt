/*
 * Turns each raw websocket text message into a PublicSocketResult with Gson and routes it by its
 * channel name to one of five publish relays. Subscribers read these relays through the Observable
 * properties. Control passes from onNewMessage to dispatch, then to handleResultAsChannelMessage,
 * then to pushChannelMessage, which calls relay.accept. Messages that fail to parse are logged and
 * dropped, and messages whose channel is not matched are logged as unrecognised. PublishRelay
 * keeps no history, so a subscriber only receives messages pushed after it subscribes.
 */
package mob.exchange.tech.wss.dispatcher

import com.google.gson.Gson
import com.jakewharton.rxrelay2.PublishRelay
import com.jakewharton.rxrelay2.Relay

import io.reactivex.Observable

import mob.exchange.tech.wss.ext.toShortStr
import mob.exchange.tech.wss.response.PublicSocketResult
import mob.exchange.tech.wss.response.SocketChannelMessage
import mob.exchange.tech.wss.subscriptions.params.FullOrderbookChannel
import mob.exchange.tech.wss.subscriptions.params.FuturesInfoChannel
import mob.exchange.tech.wss.subscriptions.params.TickerChannel
import mob.exchange.tech.wss.subscriptions.params.TradesChannel

import timber.log.Timber

class PublicMessageDispatcher : MessageDispatcher {
    private val gson = Gson()

    private val orderBookChannelRelay = PublishRelay.create<SocketChannelMessage>()
    private val tradesChannelRelay = PublishRelay.create<SocketChannelMessage>()
    private val candlesChannelRelay = PublishRelay.create<SocketChannelMessage>()
    private val tickerChannelRelay = PublishRelay.create<SocketChannelMessage>()
    private val futuresInfoChannelRelay = PublishRelay.create<SocketChannelMessage>()
    val orderMessage = PublishRelay.create<String>()

    /**
     * These are typed as Observable so that callers see the stream without the relay's accept
     * method.
     */
    val orderBookChannelMessages: Observable<SocketChannelMessage> = orderBookChannelRelay
    val tradesChannelMessages: Observable<SocketChannelMessage> = tradesChannelRelay
    val candlesChannelMessages: Observable<SocketChannelMessage> = candlesChannelRelay
    val tickerChannelMessages: Observable<SocketChannelMessage> = tickerChannelRelay
    val futuresInfoChannelMessages: Observable<SocketChannelMessage> = futuresInfoChannelRelay

    /**
     * Called for every new input message.
     */
    override fun onNewMessage(message: String) {
        dispatch(message)
    }

    /**
     * parse and handle message from websocket
     */
    override fun dispatch(message: String) {
        // Any exception from parsing is logged and the message is dropped without rethrowing, so
        // the listener keeps receiving later messages.
        val response: PublicSocketResult = try {
            gson.fromJson(message, PublicSocketResult::class.java)
        } catch (e: Exception) {
            Timber.e(e)
            return
        }

        // The channel check runs first, so a message that has ch set is routed as a channel
        // message even if it also carries a result.
        if (handleResultAsChannelMessage(response)) return
        if (handleResultAsResponse(response)) return

        Timber.d("Unrecognised wss message [$message]")
    }


    private fun handleResultAsResponse(socketResult: PublicSocketResult): Boolean {
        val result = socketResult.result ?: return false
        return false
    }

    /**
     * @return true if message is channel type
     */
    private fun handleResultAsChannelMessage(socketResult: PublicSocketResult): Boolean {
        // A message without ch is not a channel message, and this returns false so dispatch can
        // try the next handler.
        val channel = socketResult.ch ?: return false

        // The four fixed channel names must match exactly, and any other name falls through to the
        // prefix check below.
        when (channel) {
            FullOrderbookChannel.channel -> pushChannelMessage(socketResult, orderBookChannelRelay)
            TradesChannel.channel -> pushChannelMessage(socketResult, tradesChannelRelay)
            TickerChannel.channel -> pushChannelMessage(socketResult, tickerChannelRelay)
            FuturesInfoChannel.channel -> pushChannelMessage(socketResult, futuresInfoChannelRelay)
            else -> {
                when {
                    // Every name with this prefix shares the one candles relay, so subscribers
                    // must read SocketChannelMessage.channel to tell those streams apart.
                    channel.startsWith("candles/") -> pushChannelMessage(socketResult, candlesChannelRelay)
                    else -> return false
                }
            }
        }
        return true
    }

    /**
     * create [SocketChannelMessage] model and send notification to listeners
     */
    private fun pushChannelMessage(result: PublicSocketResult, relay: Relay<SocketChannelMessage>) {
        // handleResultAsChannelMessage only calls this with ch set, so the null branch guards any
        // other caller.
        val channelName: String? = result.ch
        if (channelName == null) {
            logUnrecognisedChannelMessage(result)
            return
        }

        logNewChannelMessage(result)
        // data, snapshot and update are passed on as raw JsonElements, and subscribers parse them.
        val message = SocketChannelMessage(
            channelName,
            result.data,
            result.snapshot,
            result.update
        )
        // PublishRelay hands the message on the calling thread to the subscribers present at that
        // moment.
        relay.accept(message)
    }

    private fun logNewChannelMessage(response: PublicSocketResult) {
        val channelId = response.ch

        // toShortStr reduces each payload to "null" or "...", so payload contents never reach the
        // log.
        val data: String = response.data.toShortStr()
        val snapshot: String = response.snapshot.toShortStr()
        val update: String = response.update.toShortStr()

        // Of the routed channels, only trades and candles messages get a debug line here.
        if (channelId != FullOrderbookChannel.channel &&
            channelId != TickerChannel.channel &&
            channelId != FuturesInfoChannel.channel
        ) {
            Timber.d("New wss message from channel: $channelId. Message[id: $channelId, data: $data, snapshot=$snapshot update=$update]")
        }
    }

    private fun logUnrecognisedChannelMessage(response: PublicSocketResult) {
        val data: String = response.data.toShortStr()
        val result: String = response.result.toShortStr()

        // The channel name is printed under the label "method".
        Timber.d("Unrecognised wss message. Result[method: ${response.ch}, data: $data, id: ${response.id}, result: $result, error: ${response.error}]")
    }

}
