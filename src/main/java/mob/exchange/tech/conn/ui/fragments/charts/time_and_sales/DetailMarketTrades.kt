/*
 * Shows a live time-and-sales list of trades for the one symbol passed in the fragment arguments.
 * onCreateView gives the symbol to the presenter and to a new adapter, and onViewCreated fills the
 * column headers from cached symbol info and loads any trades the public provider already holds.
 * The presenter is bound on resume and unbound on pause. While bound, it sends full lists through
 * setTrades and new batches through updateTrades. Both paths change the adapter's data list in
 * place, newest first, and then redraw the whole list.
 */
package mob.exchange.tech.conn.ui.fragments.charts.time_and_sales

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.data.cache.pub.PublicData
import mob.exchange.tech.conn.data.network.sockets.dto.response.trade.Trade
import mob.exchange.tech.conn.domain.models.common.TAG
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.charts.presenters.detail.TradesDetailPresenter
import mob.exchange.tech.conn.ui.views.WrapContentLinearLayoutManager
import mob.exchange.tech.conn.ui.views.detail.TradesDetail
import mob.exchange.tech.conn.utils.AnalyticTimeChecker
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.Formatter

class DetailMarketTrades : BaseFragmentNavigation(), TradesDetail {

    companion object {
        fun newInstance(symbol: String): DetailMarketTrades {
            val myFragment = DetailMarketTrades()
            val args = Bundle()
            args.putString(TAG.SYMBOL.tag, symbol)
            myFragment.arguments = args
            return myFragment
        }
    }

    private lateinit var tradesAdapter: DetailTradesRecyclerAdapter
    /**
     * The symbol is read once from the arguments set by newInstance and falls back to an empty
     * string when there are none.
     */
    private val symbol by lazy { arguments?.getString(TAG.SYMBOL.tag) ?: ""}
    private val analitycTimeChecker = AnalyticTimeChecker()
    private var presenter: TradesDetailPresenter<TradesDetail> = TradesDetailPresenter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_detail_market_trades, container, false)
        presenter.setSymbol(symbol)
        // The adapter is created here, so it exists before onViewCreated calls putTrades; calling
        // updateTrades or putTrades earlier would hit the uninitialised lateinit.
        tradesAdapter = DetailTradesRecyclerAdapter()
        tradesAdapter.symbol = symbol
        // Change animations are switched off, so the whole-list redraws below do not crossfade
        // every row.
        view.findViewById<RecyclerView>(mob.exchange.tech.conn.R.id.trades_detail_recycler).apply {
            setHasFixedSize(true)
            layoutManager = WrapContentLinearLayoutManager(requireContext())
            adapter = tradesAdapter
            (itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The timer started here is checked by putTrades, which reports the load-time event on
        // each call.
        analitycTimeChecker.startTrackingTimeForAnalytics()

        val symbolInfo = RXCache.getSymbol(symbol)
        this.view!!.findViewById<TextView>(R.id.active_order_time).text = getString(R.string.time)
        // The price header takes the quote currency name after Formatter.removePerp; if the symbol
        // is not cached, the currency part is left empty.
        this.view!!.findViewById<TextView>(R.id.active_order_price).text = "${getString(R.string.price)}, ${symbolInfo?.quoteCurrencyName?.let { Formatter.removePerp(it) } ?: ""}"
        this.view!!.findViewById<TextView>(R.id.active_order_amount).text = "${getString(R.string.amount)}, ${symbolInfo?.baseCurrencyName ?: ""}"

        // If the provider has nothing for this symbol, the placeholder rows stay until the
        // presenter calls setTrades.
        putTrades(PublicData.tradesProvider.getTrades(symbol) ?: return)
    }

    /**
     * Only a reconnect resubscribes; losing the connection does nothing here.
     */
    override fun onNetworkChanged(connected: Boolean) {
        if (connected) {
            presenter.subscribeToTrades(symbol)
        }
    }

    override fun onResume() {
        super.onResume()
        presenter.bindView(this)
    }

    override fun onPause() {
        super.onPause()
        presenter.unbindView()
    }


    /**
     * Walking the batch backwards and inserting each trade at index 0 keeps the batch's own order
     * on top. With [C, B] shown and a batch of [D, E], E goes in first, then D, giving [D, E, C,
     * B]. Each duplicate check is a linear contains scan that relies on Trade equality.
     */
    override fun updateTrades(trades: List<Trade>) {
        // Newest trades go on top; already shown ones are skipped
        trades.reversed().forEach { trade ->
            if (!tradesAdapter.data.contains(trade))
                tradesAdapter.data.add(0, trade)
        }

        tradesAdapter.notifyDataSetChanged()
    }

    /**
     * Replaces the whole list and reverses it, so the input's last trade ends on top: [A, B, C]
     * shows as C, B, A. It needs the fragment's view to exist, and the analytics check runs even
     * when the recycler is not found.
     */
    fun putTrades(trades: List<Trade>) {
        if (view!!.findViewById<RecyclerView>(R.id.trades_detail_recycler) != null) {
            tradesAdapter.symbol = symbol
            tradesAdapter.data.clear()
            tradesAdapter.data.addAll(trades)
            tradesAdapter.data.reverse()
            tradesAdapter.notifyDataSetChanged()
        }

        analitycTimeChecker.checkTimeAndSendEventToAnalytics(AnalyticsManager.Event.TimeLoadTimeAmpSales)
    }

    override fun setTrades(trades: List<Trade>) {
        putTrades(trades)
    }

    /**
     * The loading and error callbacks from the presenter have no visible effect on this screen.
     */
    override fun hideLoading() {
    }
    /**
     * Visibility is passed to the presenter as well as to the base class.
     */
    override fun onVisibilityChanged(visible: Boolean) {
        super.onVisibilityChanged(visible)
        presenter.setViewIsVisible(visible)
    }

    override fun showError(error: String) {
    }

    override fun showLoading() {
    }


}
