/*
 * Futures info channel messages are parsed with Gson, and each symbol's payload is converted to a
 * FuturesInfoResponse, stored in futuresInfoCache and emitted as a symbol-value pair on
 * futuresInfoObservable. The full parsed message, including parse errors, then goes to
 * wssFuturesInfo. getInfo reads the latest stored value, and subscribeToFuturesInfo streams new
 * values for one symbol.
 */
package mob.exchange.tech.conn.data.cache.pub.futuresInfo

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jakewharton.rxrelay2.BehaviorRelay
import io.reactivex.Observable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.ConcurrentHashMap
import kotlin.Pair
import mob.exchange.tech.conn.data.cache.SocketDataHolder
import mob.exchange.tech.conn.data.network.rest.dto.FuturesInfoResponse
import mob.exchange.tech.conn.data.network.sockets.dto.response.futuresInfo.FuturesInfoWS
import mob.exchange.tech.conn.domain.models.common.base_result.BaseMessageResult
import mob.exchange.tech.wss.response.SocketChannelMessage

internal class FuturesInfoHolder : SocketDataHolder(), FuturesInfoProvider {

    private var futuresInfoCache = ConcurrentHashMap<String, FuturesInfoResponse>()

    private val futuresInfoObservable =
        BehaviorRelay.create<Pair<String, FuturesInfoResponse>>()

    private val wssFuturesInfo =
        BehaviorProcessor.create<BaseMessageResult<Map<String, FuturesInfoWS>>>()

    /**
     * observeOn(io) makes the parsing and caching steps run on io threads, whatever thread the
     * socket emits on.
     */
    fun handleMessage(observable: Observable<SocketChannelMessage>) {
        this.disposableBag.add(
            observable
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.computation())
                .map { socketChannelMessage ->
                    try {
                        BaseMessageResult<Map<String, FuturesInfoWS>>(
                            data = Gson().fromJson(
                                socketChannelMessage.data,
                                object : TypeToken<Map<String, FuturesInfoWS>>() {}.type
                            ),
                            snapshot = Gson().fromJson(
                                socketChannelMessage.snapshot,
                                object :
                                    TypeToken<Map<String, FuturesInfoWS>>() {}.type
                            ),
                            update = Gson().fromJson(
                                socketChannelMessage.update,
                                object :
                                    TypeToken<Map<String, FuturesInfoWS>>() {}.type
                            ),
                            responseId = socketChannelMessage.channel
                        )
                    } catch (e: Exception) {
                        // A message with any field that fails to parse carries only the error and
                        // the channel, and its error is not emitted to futuresInfoObservable.
                        BaseMessageResult(
                            responseId = socketChannelMessage.channel,
                            error = e
                        )
                    }
                }
                .doOnNext {
                    (it.anyData)?.forEach { (ticker, futuresInfoWS) ->
                        val info: FuturesInfoResponse = FuturesInfoResponse.fromFuturesInfoWs(futuresInfoWS)
                        // A later message for the same symbol overwrites the earlier value;
                        // entries are never removed here.
                        futuresInfoCache[ticker] = info
                        futuresInfoObservable.accept(ticker to info)
                    }
                }.subscribe {
                    wssFuturesInfo.offer(it)
                }
        )
    }

    override fun getInfo(symbol: String) = futuresInfoCache[symbol]

    /**
     * The relay replays only its latest pair, so a new subscriber gets an immediate value only if
     * the last update was for this symbol; otherwise it waits, and getInfo gives the cached value.
     */
    override fun subscribeToFuturesInfo(symbol: String): Observable<FuturesInfoResponse> {
        return futuresInfoObservable
            .filter { it.first == symbol }
            .map { it.second }
    }
}
