package mob.exchange.tech.conn.ui.fragments.trades.exchange.time

import mob.exchange.tech.conn.data.network.sockets.dto.response.trade.Trade

/**
 * Time and sales page of the exchange screen: the presenter streams a symbol's trades to the view.
 */
interface ExchangeTimeAndSalesContract {

    interface View {
        /**
         * This view replaces its list with a snapshot.
         */
        fun setTimesAndSalesSnapShot(trades: List<Trade>)
        /**
         * These trades are added to the list already shown.
         */
        fun updateTimesAndSales(trades: List<Trade>)
        fun showError(message: String?)
        fun settingHeadline(baseCurrency: String, quoteCurrency: String)
    }

    interface Presenter {
        /** While false, stream updates are dropped. */
        var viewIsVisible: Boolean
        fun attachView(view: View)
        fun detachView()
        fun setCurrency(currency: String)
        /**
         * The fragment calls this in onResume and unsubscribeOnTrades in onPause.
         */
        fun subscribeOnTrades()
        fun unsubscribeOnTrades()
        /** Sends the symbol's currency names to the view's column headers. */
        fun getSymbolInfo()
    }
}
