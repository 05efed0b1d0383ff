/*
 * Builds trading requests for a websocket connection and decodes the ids of the replies. Each
 * request combines a trading type, a type and an action. The method property picks a RequestMethod
 * by sending that combination to one of four lookup tables, and any combination a table does not
 * match yields NONE, whose value is an empty string. The id joins the caller's raw id and that
 * method string with a separator, and parseMarginResponseId splits a reply id the same way to
 * recover the raw id and a ResponseMethod. The companion factories either fix the trading type or
 * build login and logout requests, which go to the common table.
 */
package mob.exchange.tech.wss.subscriptions

import mob.exchange.tech.wss.subscriptions.params.AuthParams
import mob.exchange.tech.wss.subscriptions.params.EmptyParams
import mob.exchange.tech.wss.subscriptions.params.Params

/**
 * Immutable request description; id and method are computed from the constructor values on every
 * read, so nothing is cached.
 */
class TradingSubscription(
    val tradingType: TradingType = TradingType.NONE,
    val type: Type = Type.NONE,
    val action: Action = Action.NONE,
    override val params: Params = EmptyParams,
    private val rawId: String? = null
) : Subscription {
    companion object {
        /**
         * Shared by id and parseMarginResponseId; changing it on one side only stops reply ids
         * from splitting back into their raw id and method.
         */
        const val TRADING_ID_SEPARATOR = "___"

        /**
         * Fixes the trading type to SPOT, so method is resolved by getSpotMethod; id is stored as
         * the raw id.
         */
        fun spot(
            type: Type = Type.NONE,
            action: Action = Action.NONE,
            params: Params = EmptyParams,
            id: String? = null
        ) = TradingSubscription(
            tradingType = TradingType.SPOT,
            type = type,
            action = action,
            params = params,
            rawId = id
        )

        /**
         * Same as spot but resolved through getMarginMethod.
         */
        fun margin(
            type: Type = Type.NONE,
            action: Action = Action.NONE,
            params: Params = EmptyParams,
            id: String? = null
        ) =
            TradingSubscription(
                tradingType = TradingType.MARGIN,
                type = type,
                action = action,
                params = params,
                rawId = id
            )
        
        /**
         * Same as spot but resolved through getFuturesMethod, which covers the widest set of
         * types.
         */
        fun futures(
            type: Type = Type.NONE,
            action: Action = Action.NONE,
            params: Params = EmptyParams,
            id: String? = null
        ) =
            TradingSubscription(
                tradingType = TradingType.FUTURES,
                type = type,
                action = action,
                params = params,
                rawId = id
            )

        /**
         * Works for any trading type, not only margin. For example, "7___margin_get_orders" gives
         * (METHOD_MARGIN_ORDERS_GET, "7"). "7" with no separator gives (null, "7"), and an empty
         * string gives (null, ""). Only the first two split parts are read.
         */
        fun parseMarginResponseId(responseId: String): Pair<ResponseMethod?, String> {
            val parts = responseId.split(TRADING_ID_SEPARATOR)
            val idPart = parts.getOrElse(0) { "" }
            val methodValue = parts.getOrNull(1)
            // The first enum entry whose value equals the suffix is taken; an unknown suffix
            // yields a null method instead of an exception.
            val method = methodValue?.let { value ->
                ResponseMethod.values().filter { it.value == value }.getOrNull(0)
            }
            return method to idPart
        }

        /**
         * The trading type stays NONE, so method comes from getCommonMethod and is "login". The
         * raw id is also "login", which makes the id "login___login".
         */
        fun asLogin(publicKey: String, privateKey: String): TradingSubscription {
            val login = TradingSubscription(
                action = Action.LOGIN,
                params = AuthParams(apiKey = publicKey, secretKey = privateKey),
                rawId = RequestMethod.LOGIN.value
            )
            return login
        }

        /**
         * LOGOUT is not in the common table, so method is "". The raw id is null, and the string
         * template renders it as "null", giving the id "null___".
         */
        fun asLogout() = TradingSubscription(action = Action.LOGOUT, params = EmptyParams)
    }

    /**
     * Example: spot(Type.ORDER, Action.GET, id = "7") gives "7___spot_get_orders".
     */
    override val id: String
        get() = "${rawId}${TradingSubscription.TRADING_ID_SEPARATOR}$method"

    override val method: String
        get() {
            // A NONE trading type falls to the common table, which ignores type.
            val requestMethod = when (tradingType) {
                TradingType.MARGIN -> getMarginMethod(type, action)
                TradingType.FUTURES -> getFuturesMethod(type, action)
                TradingType.SPOT -> getSpotMethod(type, action)
                else -> getCommonMethod(type, action)
            }
            return requestMethod.value
        }

    /**
     * Only ORDER and FEES have their own actions here. Every other type, NONE included, maps only
     * SUBSCRIBE, and UNSUBSCRIBE yields NONE.
     */
    private fun getSpotMethod(type: Type, action: Action): RequestMethod =
        when (type) {
            Type.ORDER ->
                when (action) {
                    Action.SET -> RequestMethod.SPOT_ORDER_SET
                    Action.GET -> RequestMethod.SPOT_ORDER_GET
                    Action.CHANGE -> RequestMethod.SPOT_ORDER_CHANGE
                    Action.CANCEL -> RequestMethod.SPOT_ORDER_CANCEL
                    else -> RequestMethod.NONE
                }
            Type.FEES ->
                when(action) {
                    Action.GET -> RequestMethod.SPOT_FEES_GET
                    else -> RequestMethod.NONE
                }

            else -> when (action) {
                Action.SUBSCRIBE -> RequestMethod.SPOT_SUBSCRIBE
                else -> RequestMethod.NONE
            }
        }


    /**
     * Handles ORDER, ACCOUNT and POSITION. FEES, FEE and TRADING_BALANCE fall to the else branch,
     * so for example margin(Type.FEES, Action.GET) resolves to "".
     */
    private fun getMarginMethod(type: Type, action: Action): RequestMethod =
        when (type) {
            Type.ORDER ->
                when (action) {
                    Action.SET -> RequestMethod.MARGIN_ORDER_SET
                    Action.GET -> RequestMethod.MARGIN_ORDER_GET
                    Action.CHANGE -> RequestMethod.MARGIN_ORDER_CHANGE
                    Action.CANCEL -> RequestMethod.MARGIN_ORDER_CANCEL
                    else -> RequestMethod.NONE
                }
            Type.ACCOUNT ->
                when (action) {
                    Action.SET -> RequestMethod.MARGIN_ACCOUNT_SET
                    Action.GET -> RequestMethod.MARGIN_ACCOUNT_GET
                    else -> RequestMethod.NONE
                }
            Type.POSITION ->
                when (action) {
                    Action.CLOSE -> RequestMethod.MARGIN_POSITION_CLOSE
                    else -> RequestMethod.NONE
                }

            else -> when (action) {
                Action.SUBSCRIBE -> RequestMethod.MARGIN_SUBSCRIBE
                else -> RequestMethod.NONE
            }
        }


    /**
     * FEE and FEES are separate types here, resolving to "futures_fee" and "futures_fees". Any
     * type not listed accepts only SUBSCRIBE.
     */
    private fun getFuturesMethod(type: Type, action: Action): RequestMethod =
        when (type) {
            Type.ORDER ->
                when (action) {
                    Action.SET -> RequestMethod.FUTURES_ORDER_SET
                    Action.GET -> RequestMethod.FUTURES_ORDER_GET
                    Action.CHANGE -> RequestMethod.FUTURES_ORDER_CHANGE
                    Action.CANCEL -> RequestMethod.FUTURES_ORDER_CANCEL
                    else -> RequestMethod.NONE
                }
            Type.FEES ->
                when (action) {
                    Action.GET -> RequestMethod.FUTURES_FEES_GET
                    else -> RequestMethod.NONE
                }
            Type.ACCOUNT ->
                when (action) {
                    Action.SET -> RequestMethod.FUTURES_ACCOUNT_SET
                    Action.GET -> RequestMethod.FUTURES_ACCOUNT_GET
                    else -> RequestMethod.NONE
                }
            Type.POSITION ->
                when (action) {
                    Action.CLOSE -> RequestMethod.FUTURES_POSITION_CLOSE
                    else -> RequestMethod.NONE
                }
            Type.TRADING_BALANCE ->
                when (action) {
                    Action.GET -> RequestMethod.FUTURES_TRADING_BALANCE_GET
                    else -> RequestMethod.NONE
                }
            Type.FEE ->
                when (action) {
                    Action.GET -> RequestMethod.FUTURES_FEE_GET
                    else -> RequestMethod.NONE
                }

            else -> when (action) {
                Action.SUBSCRIBE -> RequestMethod.FUTURES_SUBSCRIBE
                else -> RequestMethod.NONE
            }
        }

    /**
     * Only LOGIN maps to a method; type is not consulted, and every other action resolves to NONE.
     */
    private fun getCommonMethod(type: Type, action: Action): RequestMethod =
        when (action) {
            Action.LOGIN -> RequestMethod.LOGIN
            else -> RequestMethod.NONE
        }

    /**
     * Trading requests carry no channel name.
     */
    override val channel: String?
        get() = null

    /**
     * Every request built by this class reports itself as non-public.
     */
    override val isPublicMethod: Boolean
        get() = false


    /**
     * NONE routes method resolution to getCommonMethod.
     */
    enum class TradingType {
        SPOT, MARGIN, FUTURES, NONE;

        fun isMargin() = this == MARGIN
        fun isSpot() = this == SPOT
        fun isFutures() = this == FUTURES
    }

    /**
     * Interpreted differently by each trading-type table; a type a table does not list is treated
     * like NONE.
     */
    enum class Type {
        ACCOUNT, POSITION, ORDER, TRADING_BALANCE, FEE, FEES, NONE
    }

    /**
     * UNSUBSCRIBE and LOGOUT are not mapped by any table in this class and resolve to the empty
     * method.
     */
    enum class Action {
        SUBSCRIBE, UNSUBSCRIBE, LOGIN, LOGOUT, SET, GET, CHANGE, CANCEL, CLOSE, NONE
    }

    /**
     * value is the method string sent on the wire and appended to id. NONE's empty value is what
     * unmatched combinations produce.
     */
    enum class RequestMethod(val value: String) {
        SPOT_SUBSCRIBE("spot_subscribe"),
        SPOT_ORDER_GET("spot_get_orders"),
        SPOT_ORDER_SET("spot_new_order"),
        SPOT_ORDER_CHANGE("spot_replace_order"),
        SPOT_ORDER_CANCEL("spot_cancel_order"),
        SPOT_FEES_GET("spot_fees"),

        MARGIN_SUBSCRIBE("margin_subscribe"),
        MARGIN_ACCOUNT_GET("margin_get_accounts"),
        MARGIN_ACCOUNT_SET("margin_set_account"),
        MARGIN_POSITION_CLOSE("margin_close_position"),
        MARGIN_ORDER_GET("margin_get_orders"),
        MARGIN_ORDER_SET("margin_new_order"),
        MARGIN_ORDER_CHANGE("margin_replace_order"),
        MARGIN_ORDER_CANCEL("margin_cancel_order"),

        FUTURES_SUBSCRIBE("futures_subscribe"),
        FUTURES_UNSUBSCRIBE("futures_unsubscribe"),
        FUTURES_ACCOUNT_GET("futures_get_accounts"),
        FUTURES_ACCOUNT_SET("futures_set_account"),
        FUTURES_POSITION_CLOSE("futures_close_position"),
        FUTURES_ORDER_GET("futures_get_orders"),
        FUTURES_ORDER_SET("futures_new_order"),
        FUTURES_ORDER_CHANGE("futures_replace_order"),
        FUTURES_ORDER_CANCEL("futures_cancel_order"),
        FUTURES_TRADING_BALANCE_GET("futures_balance"),
        FUTURES_TRADING_BALANCES_GET("futures_balances"),
        FUTURES_FEE_GET("futures_fee"),
        FUTURES_FEES_GET("futures_fees"),
        LOGIN("login"),
        NONE("")
    }

    /**
     * Matched by value when a reply id is parsed. The METHOD_ entries repeat RequestMethod
     * strings, so a reply suffix resolves to the request that was sent. The NOTIFICATION_ strings,
     * such as "spot_orders", are never produced by RequestMethod.
     */
    enum class ResponseMethod(val value: String) {
        NOTIFICATION_SPOT_ORDERS("spot_orders"),
        NOTIFICATION_SPOT_ORDER_REPORT("spot_order"),
        METHOD_SPOT_SUBSCRIBE("spot_subscribe"),
        METHOD_SPOT_ORDERS_GET("spot_get_orders"),
        METHOD_SPOT_ORDER_SET("spot_new_order"),
        METHOD_SPOT_ORDER_CANCEL("spot_cancel_order"),
        METHOD_SPOT_ORDER_CHANGE("spot_replace_order"),
        METHOD_SPOT_FEES("spot_fees"),

        NOTIFICATION_MARGIN_ACCOUNTS("margin_accounts"),
        NOTIFICATION_MARGIN_ACCOUNT_REPORT("margin_account"),
        NOTIFICATION_MARGIN_ORDERS("margin_orders"),
        NOTIFICATION_MARGIN_ORDER_REPORT("margin_order"),
        METHOD_MARGIN_SUBSCRIBE("margin_subscribe"),
        METHOD_MARGIN_ACCOUNT_GET("margin_get_accounts"),
        METHOD_MARGIN_ACCOUNT_SET("margin_set_account"),
        METHOD_MARGIN_POSITION_CLOSE("margin_close_position"),
        METHOD_MARGIN_ORDERS_GET("margin_get_orders"),
        METHOD_MARGIN_ORDER_SET("margin_new_order"),
        METHOD_MARGIN_ORDER_CANCEL("margin_cancel_order"),
        METHOD_MARGIN_ORDER_CHANGE("margin_replace_order"),

        NOTIFICATION_FUTURES_ORDERS("futures_orders"),
        NOTIFICATION_FUTURES_ACCOUNTS("futures_accounts"),
        NOTIFICATION_FUTURES_ACCOUNT_REPORT("futures_account"),
        NOTIFICATION_FUTURES_ORDER_REPORT("futures_order"),
        METHOD_FUTURES_SUBSCRIBE("futures_subscribe"),
        METHOD_FUTURES_ACCOUNT_GET("futures_get_accounts"),
        METHOD_FUTURES_ACCOUNT_SET("futures_set_account"),
        METHOD_FUTURES_POSITION_CLOSE("futures_close_position"),
        METHOD_FUTURES_ORDERS_GET("futures_get_orders"),
        METHOD_FUTURES_ORDER_NEW("futures_new_order"),
        METHOD_FUTURES_ORDER_CANCEL("futures_cancel_order"),
        METHOD_FUTURES_ORDER_CHANGE("futures_replace_order"),
        METHOD_FUTURES_TRADING_BALANCE_GET("futures_balance"),
        METHOD_FUTURES_TRADING_BALANCES_GET("futures_balances"),
        METHOD_FUTURES_FEE_GET("futures_fee"),
        METHOD_FUTURES_FEES_GET("futures_fees"),

        METHOD_LOGIN("login"),
    }
}
