/*
 * Parses each incoming trading-socket message with Gson into a TradingSocketResult and fans it out
 * to PublishRelays that callers reach through the getter methods. Every parsed message is tried on
 * two independent routes. The first routes by its method string to a notification relay. The
 * second routes by its id, which TradingSubscription.parseMarginResponseId decodes into a
 * ResponseMethod plus a request id, to a response relay. The relays hold no state, so only
 * subscribers attached before a message arrives ever see it. Messages that match nothing are
 * logged at debug level rather than emitted.
 */
package mob.exchange.tech.wss.dispatcher

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jakewharton.rxrelay2.PublishRelay
import com.jakewharton.rxrelay2.Relay
import io.reactivex.Observable
import mob.exchange.tech.wss.client.SocketClient
import mob.exchange.tech.wss.ext.toShortStr
import mob.exchange.tech.wss.response.SocketNotification
import mob.exchange.tech.wss.response.SocketResponse
import mob.exchange.tech.wss.response.TradingSocketResult
import mob.exchange.tech.wss.subscriptions.TradingSubscription
import mob.exchange.tech.wss.subscriptions.TradingSubscription.ResponseMethod
import timber.log.Timber

/**
 * Implements both the dispatcher contract and the socket client's listener callback, so one
 * instance can be registered with the socket and also handed to code that subscribes to the
 * relays.
 */
class TradingMessageDispatcher : MessageDispatcher, SocketClient.MessageListener {

    /**
     * PublishRelay never completes or errors and emits synchronously on the thread that calls
     * accept. Subscriber code therefore runs on whatever thread delivers onNewMessage, and an
     * exception thrown downstream is not swallowed by the relay.
     */
    private val responseLogin = PublishRelay.create<SocketResponse>()
    private val responseSpotSubscribe = PublishRelay.create<SocketResponse>()
    private val responseMarginSubscribe = PublishRelay.create<SocketResponse>()
    private val responseFuturesSubscribe = PublishRelay.create<SocketResponse>()

    /**
     * Notification relays are split by market and by kind: a snapshot carries the full current
     * list, and a report carries a single change. Spot has only order relays; margin and futures
     * also have account relays.
     */
    private val notificationSpotSnapshotOrders = PublishRelay.create<SocketNotification>()
    private val notificationSpotReportOrder = PublishRelay.create<SocketNotification>()

    private val notificationMarginSnapshotAccounts = PublishRelay.create<SocketNotification>()
    private val notificationMarginReportAccount = PublishRelay.create<SocketNotification>()

    private val notificationMarginSnapshotOrders = PublishRelay.create<SocketNotification>()
    private val notificationMarginReportOrder = PublishRelay.create<SocketNotification>()

    private val notificationFuturesSnapshotAccounts = PublishRelay.create<SocketNotification>()
    private val notificationFuturesReportAccount = PublishRelay.create<SocketNotification>()

    private val notificationFuturesSnapshotOrders = PublishRelay.create<SocketNotification>()
    private val notificationFuturesReportOrder = PublishRelay.create<SocketNotification>()

    /**
     * One response relay per request kind. A caller tells its own reply from others by the id
     * carried inside the SocketResponse, because every reply of that kind goes to the same relay.
     */
    private val responseMarginGetAccounts = PublishRelay.create<SocketResponse>()
    private val responseMarginSetAccount = PublishRelay.create<SocketResponse>()
    private val responseFuturesGetAccounts = PublishRelay.create<SocketResponse>()
    private val responseFuturesSetAccount = PublishRelay.create<SocketResponse>()
    private val responseSpotGetOrders = PublishRelay.create<SocketResponse>()
    private val responseSpotCreateOrder = PublishRelay.create<SocketResponse>()
    private val responseSpotCancelOrder = PublishRelay.create<SocketResponse>()
    private val responseSpotChangeOrder = PublishRelay.create<SocketResponse>()
    private val responseMarginGetOrders = PublishRelay.create<SocketResponse>()
    private val responseMarginCreateOrder = PublishRelay.create<SocketResponse>()
    private val responseMarginCancelOrder = PublishRelay.create<SocketResponse>()
    private val responseMarginChangeOrder = PublishRelay.create<SocketResponse>()
    private val responseFuturesGetOrders = PublishRelay.create<SocketResponse>()
    private val responseFuturesCreateOrder = PublishRelay.create<SocketResponse>()
    private val responseFuturesCancelOrder = PublishRelay.create<SocketResponse>()
    private val responseFuturesChangeOrder = PublishRelay.create<SocketResponse>()
    private val responseMarginClosePosition = PublishRelay.create<SocketResponse>()
    private val responseFuturesClosePosition = PublishRelay.create<SocketResponse>()

    private val responseFuturesTradingBalance = PublishRelay.create<SocketResponse>()
    private val responseFuturesTradingBalances = PublishRelay.create<SocketResponse>()
    private val responseSpotFees = PublishRelay.create<SocketResponse>()
    private val responseFuturesFee = PublishRelay.create<SocketResponse>()
    private val responseFuturesFees = PublishRelay.create<SocketResponse>()

    /**
     * A single Gson instance is reused for every message instead of building one per call.
     */
    private val gson = Gson()

    /**
     * Each getter returns its relay typed as Observable, so callers can subscribe but have no
     * accept method through this reference.
     */
    fun getResponseLogin(): Observable<SocketResponse> = responseLogin

    fun getResponseSpotSubscribe(): Observable<SocketResponse> = responseSpotSubscribe

    fun getResponseMarginSubscribe(): Observable<SocketResponse> = responseMarginSubscribe

    fun getResponseFuturesSubscribe(): Observable<SocketResponse> = responseFuturesSubscribe

    fun getNotificationMarginSnapshotAccounts(): Observable<SocketNotification> = notificationMarginSnapshotAccounts

    fun getNotificationFuturesSnapshotAccounts(): Observable<SocketNotification> = notificationFuturesSnapshotAccounts

    fun getNotificationMarginReportAccount(): Observable<SocketNotification> = notificationMarginReportAccount

    fun getNotificationFuturesReportAccount(): Observable<SocketNotification> = notificationFuturesReportAccount

    fun getNotificationMarginSnapshotOrders(): Observable<SocketNotification> = notificationMarginSnapshotOrders

    fun getNotificationSpotSnapshotOrders(): Observable<SocketNotification> = notificationSpotSnapshotOrders

    fun getNotificationFuturesSnapshotOrders(): Observable<SocketNotification> = notificationFuturesSnapshotOrders

    fun getNotificationSpotReportOrder(): Observable<SocketNotification> = notificationSpotReportOrder

    fun getNotificationMarginReportOrder(): Observable<SocketNotification> = notificationMarginReportOrder

    fun getNotificationFuturesReportOrder(): Observable<SocketNotification> = notificationFuturesReportOrder

    fun getResponseMarginGetAccounts(): Observable<SocketResponse> = responseMarginGetAccounts

    fun getResponseFuturesGetAccounts(): Observable<SocketResponse> = responseFuturesGetAccounts

    fun getResponseMarginSetAccounts(): Observable<SocketResponse> = responseMarginSetAccount

    fun getResponseFuturesSetAccounts(): Observable<SocketResponse> = responseFuturesSetAccount

    fun getResponseSpotGetOrders(): Observable<SocketResponse> = responseSpotGetOrders

    fun getResponseMarginGetOrders(): Observable<SocketResponse> = responseMarginGetOrders

    fun getResponseFuturesGetOrders(): Observable<SocketResponse> = responseFuturesGetOrders

    fun getResponseSpotCreateOrder(): Observable<SocketResponse> = responseSpotCreateOrder

    fun getResponseMarginCreateOrder(): Observable<SocketResponse> = responseMarginCreateOrder

    fun getResponseFuturesCreateOrder(): Observable<SocketResponse> = responseFuturesCreateOrder

    fun getResponseSpotCancelOrder(): Observable<SocketResponse> = responseSpotCancelOrder

    fun getResponseMarginCancelOrder(): Observable<SocketResponse> = responseMarginCancelOrder

    fun getResponseFuturesCancelOrder(): Observable<SocketResponse> = responseFuturesCancelOrder

    fun getResponseSpotChangeOrders(): Observable<SocketResponse> = responseSpotChangeOrder

    fun getResponseMarginChangeOrders(): Observable<SocketResponse> = responseMarginChangeOrder

    fun getResponseFuturesChangeOrders(): Observable<SocketResponse> = responseFuturesChangeOrder

    fun getResponseMarginClosePosition(): Observable<SocketResponse> = responseMarginClosePosition

    fun getResponseFuturesClosePosition(): Observable<SocketResponse> = responseFuturesClosePosition

    fun getResponseFuturesTradingBalance(): Observable<SocketResponse> = responseFuturesTradingBalance

    fun getResponseFuturesTradingBalances(): Observable<SocketResponse> = responseFuturesTradingBalances

    fun getResponseFuturesFee(): Observable<SocketResponse> = responseFuturesFee

    fun getResponseSpotFees(): Observable<SocketResponse> = responseSpotFees

    fun getResponseFuturesFees(): Observable<SocketResponse> = responseFuturesFees

    /**
     * Socket callback entry point; it simply hands the raw text to dispatch, so the parsing and
     * routing below run on the socket's delivering thread.
     */
    override fun onNewMessage(message: String) {
        this.dispatch(message)
    }

    override fun dispatch(message: String) {
        // A parse failure is logged as an error and the whole message is dropped, so no relay
        // receives anything for it.
        val socketResult: TradingSocketResult = try {
            gson.fromJson(message, TradingSocketResult::class.java)
        } catch (error: Exception) {
            Timber.e(error)
            return
        }
        // Both routes run for every parsed message, notification first. A message carrying both a
        // method and an id could therefore be emitted twice, once to each kind of relay.
        handleResultAsNotification(socketResult)
        handleResultAsResponse(socketResult)
    }

    private fun handleResultAsNotification(socketResult: TradingSocketResult) {
        // Replies to requests typically carry no method, so they leave this route quietly here and
        // are handled only by the response route.
        val socketMethod = socketResult.method

        // Each case compares against the string value of a ResponseMethod entry, and the first
        // equal branch wins. A new notification kind needs its own branch, relay and getter, or it
        // falls to the else branch and is only logged.
        when {
            socketMethod == null -> return

            (socketMethod == ResponseMethod.NOTIFICATION_SPOT_ORDERS.value) ->
                pushNotification(socketResult, notificationSpotSnapshotOrders)

            (socketMethod == ResponseMethod.NOTIFICATION_SPOT_ORDER_REPORT.value) ->
                pushNotification(socketResult, notificationSpotReportOrder)

            (socketMethod == ResponseMethod.NOTIFICATION_MARGIN_ACCOUNTS.value) ->
                pushNotification(socketResult, notificationMarginSnapshotAccounts)

            (socketMethod == ResponseMethod.NOTIFICATION_MARGIN_ACCOUNT_REPORT.value) ->
                pushNotification(socketResult, notificationMarginReportAccount)

            (socketMethod == ResponseMethod.NOTIFICATION_MARGIN_ORDERS.value) ->
                pushNotification(socketResult, notificationMarginSnapshotOrders)

            (socketMethod == ResponseMethod.NOTIFICATION_MARGIN_ORDER_REPORT.value) ->
                pushNotification(socketResult, notificationMarginReportOrder)

            (socketMethod == ResponseMethod.NOTIFICATION_FUTURES_ACCOUNTS.value) ->
                pushNotification(socketResult, notificationFuturesSnapshotAccounts)

            (socketMethod == ResponseMethod.NOTIFICATION_FUTURES_ACCOUNT_REPORT.value) ->
                pushNotification(socketResult, notificationFuturesReportAccount)

            (socketMethod == ResponseMethod.NOTIFICATION_FUTURES_ORDERS.value) ->
                pushNotification(socketResult, notificationFuturesSnapshotOrders)

            (socketMethod == ResponseMethod.NOTIFICATION_FUTURES_ORDER_REPORT.value) ->
                pushNotification(socketResult, notificationFuturesReportOrder)

            else ->
                logUnrecognisedMessage(socketResult)
        }
    }

    private fun handleResultAsResponse(socketResult: TradingSocketResult) {
        // A message without an id, such as a pushed notification, stops here without being logged
        // as unrecognised.
        val responseId = socketResult.id ?: return
        // The decoded pair gives the request kind that picks the relay and the id that goes into
        // the emitted SocketResponse. That id may be null, which pushResponse treats as
        // unrecognised.
        val (responseMethod, parsedId) = TradingSubscription.parseMarginResponseId(responseId)

        // Any ResponseMethod not listed here, including the notification entries that the
        // method-string route uses, reaches the else branch and is logged instead of emitted.
        when (responseMethod) {

            ResponseMethod.METHOD_SPOT_SUBSCRIBE ->
                pushResponse(parsedId, socketResult, responseSpotSubscribe)

            ResponseMethod.METHOD_SPOT_ORDERS_GET ->
                pushResponse(parsedId, socketResult, responseSpotGetOrders)

            ResponseMethod.METHOD_SPOT_ORDER_CANCEL ->
                pushResponse(parsedId, socketResult, responseSpotCancelOrder)

            ResponseMethod.METHOD_SPOT_ORDER_CHANGE ->
                pushResponse(parsedId, socketResult, responseSpotChangeOrder)

            // Spot and margin order creation come back under an ORDER_SET kind, while futures use
            // ORDER_NEW further down. All three feed their market's create-order relay.
            ResponseMethod.METHOD_SPOT_ORDER_SET ->
                pushResponse(parsedId, socketResult, responseSpotCreateOrder)

            ResponseMethod.METHOD_SPOT_FEES ->
                pushResponse(parsedId, socketResult, responseSpotFees)

            ResponseMethod.METHOD_MARGIN_SUBSCRIBE ->
                pushResponse(parsedId, socketResult, responseMarginSubscribe)

            ResponseMethod.METHOD_MARGIN_ACCOUNT_GET ->
                pushResponse(parsedId, socketResult, responseMarginGetAccounts)

            ResponseMethod.METHOD_MARGIN_ACCOUNT_SET ->
                pushResponse(parsedId, socketResult, responseMarginSetAccount)

            ResponseMethod.METHOD_MARGIN_POSITION_CLOSE ->
                pushResponse(parsedId, socketResult, responseMarginClosePosition)

            ResponseMethod.METHOD_MARGIN_ORDERS_GET ->
                pushResponse(parsedId, socketResult, responseMarginGetOrders)

            ResponseMethod.METHOD_MARGIN_ORDER_SET ->
                pushResponse(parsedId, socketResult, responseMarginCreateOrder)

            ResponseMethod.METHOD_MARGIN_ORDER_CANCEL ->
                pushResponse(parsedId, socketResult, responseMarginCancelOrder)

            ResponseMethod.METHOD_MARGIN_ORDER_CHANGE ->
                pushResponse(parsedId, socketResult, responseMarginChangeOrder)

            ResponseMethod.METHOD_FUTURES_SUBSCRIBE ->
                pushResponse(parsedId, socketResult, responseFuturesSubscribe)

            ResponseMethod.METHOD_FUTURES_ACCOUNT_GET ->
                pushResponse(parsedId, socketResult, responseFuturesGetAccounts)

            ResponseMethod.METHOD_FUTURES_ACCOUNT_SET ->
                pushResponse(parsedId, socketResult, responseFuturesSetAccount)

            ResponseMethod.METHOD_FUTURES_POSITION_CLOSE ->
                pushResponse(parsedId, socketResult, responseFuturesClosePosition)

            ResponseMethod.METHOD_FUTURES_ORDERS_GET ->
                pushResponse(parsedId, socketResult, responseFuturesGetOrders)

            // The futures create-order reply arrives under ORDER_NEW, not ORDER_SET like spot and
            // margin.
            ResponseMethod.METHOD_FUTURES_ORDER_NEW ->
                pushResponse(parsedId, socketResult, responseFuturesCreateOrder)

            ResponseMethod.METHOD_FUTURES_ORDER_CANCEL ->
                pushResponse(parsedId, socketResult, responseFuturesCancelOrder)

            ResponseMethod.METHOD_FUTURES_ORDER_CHANGE ->
                pushResponse(parsedId, socketResult, responseFuturesChangeOrder)

            ResponseMethod.METHOD_FUTURES_TRADING_BALANCE_GET ->
                pushResponse(parsedId, socketResult, responseFuturesTradingBalance)

            ResponseMethod.METHOD_FUTURES_TRADING_BALANCES_GET ->
                pushResponse(parsedId, socketResult, responseFuturesTradingBalances)

            ResponseMethod.METHOD_FUTURES_FEE_GET ->
                pushResponse(parsedId, socketResult, responseFuturesFee)

            ResponseMethod.METHOD_FUTURES_FEES_GET ->
                pushResponse(parsedId, socketResult, responseFuturesFees)

            // Login replies share the same id-decoding path as trading requests, so they must also
            // be encoded in a form parseMarginResponseId maps to METHOD_LOGIN.
            ResponseMethod.METHOD_LOGIN ->
                pushResponse(parsedId, socketResult, responseLogin)

            else ->
                logUnrecognisedMessage(socketResult)
        }
    }

    /**
     * The emitted SocketResponse uses the parsed id rather than the raw socketResult id, together
     * with the raw result and error payloads. A null parsed id produces no emission, only a log
     * line.
     */
    private fun pushResponse(id: String?, result: TradingSocketResult, relay: Relay<SocketResponse>) {
        if (id != null) {
            logNewResponse(result)
            relay.accept(SocketResponse(id, result.result, result.error))
        } else logUnrecognisedMessage(result)
    }

    /**
     * Wraps the method name and raw params into a SocketNotification, so a subscriber still
     * receives the method string alongside the payload it must interpret.
     */
    private fun pushNotification(result: TradingSocketResult, relay: Relay<SocketNotification>) {
        val notification = result.method
        if (notification != null) {
            logNewNotification(result)
            relay.accept(SocketNotification(notification, result.params))
        } else logUnrecognisedMessage(result)
    }

    /**
     * Logs the raw, undecoded id from the message and passes the result through toShortStr to keep
     * the log line compact.
     */
    private fun logNewResponse(response: TradingSocketResult) {
        val id = response.id
        Timber.d("New wss response from id: $id. Response[" +
                "id: $id, result: ${toShortStr(response.result)}, error: ${response.error}]")
    }

    /**
     * Debug log for a delivered notification; params go through toShortStr, the same helper the
     * response log uses.
     */
    private fun logNewNotification(response: TradingSocketResult) {
        val method = response.method
        Timber.d("New wss notification from method: $method. " +
                "Notification[id: $method, params: ${toShortStr(response.params)}]")
    }

    /**
     * Logs every field the routes look at, so the line shows which route rejected a message and
     * why. For example, a message with a method but no id that matched no notification shows
     * method set and id null.
     */
    private fun logUnrecognisedMessage(response: TradingSocketResult) {
        val paramsShort = toShortStr(response.params)
        val resultShort = toShortStr(response.result)
        Timber.d("Unrecognised wss message. Result[method: ${response.method}, " +
                "params: $paramsShort, id: ${response.id}, " +
                "result: $resultShort, error: ${response.error}]")
    }

    /**
     * Passing a TypeToken subclass keeps the full generic type, such as List<String>, which a
     * plain Class argument loses to erasure. Because it is a member extension, it can only be
     * called where this dispatcher is the receiver in scope.
     */
    inline fun <reified T> Gson.fromJson(json: String): T {
        return this.fromJson(json, object : TypeToken<T>() {}.type)
    }
}
