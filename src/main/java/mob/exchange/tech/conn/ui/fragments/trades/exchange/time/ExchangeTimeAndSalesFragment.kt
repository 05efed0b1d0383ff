/*
 * Shows a symbol's latest trades in a list fed by a presenter, and forwards header taps and scroll
 * state to the parent exchange screen. Each new view creates a presenter, attaches it, gives it
 * the currency from the arguments and asks for symbol info. It is subscribed to trades only
 * between onResume and onPause, with visibility set before subscribing and cleared before
 * unsubscribing. onDestroyView detaches it.
 */
package mob.exchange.tech.conn.ui.fragments.trades.exchange.time

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.network.sockets.dto.response.trade.Trade
import mob.exchange.tech.conn.ui.fragments.trades.exchange.ExchangeFragment
import mob.exchange.tech.conn.utils.extensions.showToast

/**
 * Second page of the exchange screen: the latest trades of the symbol (argument "currency"). Its
 * header peeks under the main page; tapping it switches pages, and the arrow shows the direction.
 */
class ExchangeTimeAndSalesFragment : Fragment(), ExchangeTimeAndSalesContract.View {

    /** Replaced for each view: detachView disposes a presenter for good. */
    private var presenter: ExchangeTimeAndSalesContract.Presenter = ExchangeTimeAndSalesPresenter()
    /**
     * Created with the fragment, so it keeps its items across view recreation until the next
     * snapshot replaces them.
     */
    private val tradesAdapter = TimesAndSalesRecyclerAdapter()
    /**
     * Null when the parent is not an ExchangeFragment; calls through it are then skipped.
     */
    private val exchangeFragment get() = parentFragment as? ExchangeFragment

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_exchange_time_and_sales, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<View>(R.id.layoutTimeAndSalesHeader)!!.setOnClickListener { exchangeFragment?.openTimeAndSales() }
        view.findViewById<RecyclerView>(R.id.rvTimesAndSales)!!.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = tradesAdapter
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    // True while dragging or settling, false once idle.
                    exchangeFragment?.timesAndSalesScroll(newState != RecyclerView.SCROLL_STATE_IDLE)
                }
            })
        }
        presenter = ExchangeTimeAndSalesPresenter()
        presenter.attachView(this)
        // Without the argument, no currency is set before getSymbolInfo.
        arguments?.getString("currency")?.let { presenter.setCurrency(it) }
        presenter.getSymbolInfo()
        // Every new view starts in the closed arrow state.
        rotateArrowUp()
    }

    override fun onResume() {
        super.onResume()
        // Set before subscribing so the first updates are not dropped.
        presenter.viewIsVisible = true
        presenter.subscribeOnTrades()
    }

    override fun onPause() {
        // Cleared first, so updates that arrive while unsubscribing are dropped.
        presenter.viewIsVisible = false
        presenter.unsubscribeOnTrades()
        super.onPause()
    }

    override fun onDestroyView() {
        presenter.detachView()
        super.onDestroyView()
    }

    /** The page is closed: the arrow points up, to open it. */
    fun rotateArrowUp() {
        // Does nothing before the view exists. A rotation of 90 degrees is the closed state.
        view?.findViewById<ImageView>(R.id.ivTimeAndSalesArrow)?.animate()?.rotation(90f)
    }

    /** The page is open: the arrow points down, to close it. */
    fun rotateArrowDown() {
        view?.findViewById<ImageView>(R.id.ivTimeAndSalesArrow)?.animate()?.rotation(-90f)
    }

    override fun setTimesAndSalesSnapShot(trades: List<Trade>) = tradesAdapter.setItems(trades)

    override fun updateTimesAndSales(trades: List<Trade>) = tradesAdapter.addItems(trades)

    override fun settingHeadline(baseCurrency: String, quoteCurrency: String) {
        // Price is labelled with the quote currency and amount with the base, so a quote X gives
        // "Price, X".
        view?.findViewById<TextView>(R.id.tvTimeAndSalesPrice)?.text = getString(R.string.price) + ", " + quoteCurrency
        view?.findViewById<TextView>(R.id.tvTimeAndSalesAmount)?.text = getString(R.string.amount) + ", " + baseCurrency
    }

    override fun showError(message: String?) {
        // A null message shows nothing.
        message?.let { showToast(it) }
    }
}
