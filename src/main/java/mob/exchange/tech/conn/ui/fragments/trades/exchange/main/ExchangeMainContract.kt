/*
 * Declares the view and presenter sides of the exchange main page. The presenter is bound with
 * attachView and released with detachView. It takes a currency and pushes order book rows,
 * accuracy state, the last price and the user's active orders into the view; stop ends its work.
 */
package mob.exchange.tech.conn.ui.fragments.trades.exchange.main

import mob.exchange.tech.conn.data.network.rest.dto.ActiveOrdersResponse
import mob.exchange.tech.conn.data.network.sockets.dto.response.orderbook.AskBid
import mob.exchange.tech.conn.domain.interactors.orderbook.calculation.AccuracyType
import mob.exchange.tech.conn.domain.models.orderbook.OrderBookType

/**
 * Main page of the spot exchange screen: the presenter streams the symbol's order book, last price
 * and the user's active orders to the view.
 */
interface ExchangeMainContract {

    interface View {
        fun changeActiveOrderVisibility()
        /**
         * isFirstEmit is the flag passed to Presenter.updateOrderbook.
         */
        fun updateOrderbook(askList: List<AskBid>, bidList: List<AskBid>, isFirstEmit: Boolean)
        fun showAccessDenied()
        fun hideOrderbook()
        fun showOrderbook()
        fun setBaseFeeCurrencies(baseCurrency: String, feeCurrency: String)
        fun setMyOrders(orders: List<ActiveOrdersResponse>)
        fun setLastTradePrice(price: String, isIncrease: Boolean)
        /**
         * One overload sets separate amount, price and precise accuracies; the other sets a single
         * accuracy.
         */
        fun setAccuracyToAdapter(amountAccuracy: Int, priceAccuracy: Int, preciseAccuracy: Int)
        fun setAccuracyToAdapter(accuracy: Int)
        fun setAccuracyAvailable(type: AccuracyType, isAvailable: Boolean)
        fun toastUploadError()
        fun setAccuracyToLeftPartOrderbook(accuracy: Int)
        fun setOrderbookSelectorText(type: OrderBookType)
        /**
         * These two measurements are the only calls here that return data from the view.
         */
        fun getOrderBookHeight(): Float
        fun getOrderBookItemHeight(): Float
    }

    interface Presenter {
        fun attachView(view: View)
        fun detachView()
        fun setCurrency(currency: String)
        fun subscribeOnTickers()
        fun subscribeOnOrderbook()
        fun updateOrderbook(isFirstEmit: Boolean)
        /**
         * Takes a step difference, not an absolute accuracy.
         */
        fun changeAccuracy(diff: Int)
        fun changeOrderbookExchangeSelector(type: OrderBookType)
        fun getSymbolInfo()
        fun getMyOrders()
        fun stop()
    }
}
