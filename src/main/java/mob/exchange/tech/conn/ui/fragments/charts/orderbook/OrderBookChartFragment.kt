/*
 * Shows a live order book for the symbol passed in through newInstance, with a header that
 * switches the amount column type and plus/minus buttons that change accuracy. onResume and
 * onPause both go through onVisibilityChanged, which subscribes the symbol in
 * PublicSubscriptionManager, attaches four observers to the view model and starts it, or undoes
 * all of that in the same order. The subscribed flag is the state shared by these calls and keeps
 * every subscribe matched by one unsubscribe. The observers look up views with requireView, so
 * they rely on the view existing while they are attached.
 */
package mob.exchange.tech.conn.ui.fragments.charts.orderbook

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.network.sockets.datasource.public_.PublicSubscriptionManager
import mob.exchange.tech.conn.domain.interactors.orderbook.calculation.OrderbookAccuracy
import mob.exchange.tech.conn.domain.models.common.single_event.Action
import mob.exchange.tech.conn.domain.models.orderbook.OrderBookType
import mob.exchange.tech.conn.domain.models.orderbook.PairAskBid
import mob.exchange.tech.conn.navigation.listeners.VisibilityListener
import mob.exchange.tech.conn.ui.dialogs.OrderbookTypeSelectorDialog
import mob.exchange.tech.conn.ui.fragments.orderbook.AskBidUIWithOffset
import mob.exchange.tech.conn.ui.fragments.orderbook.OrderBookViewModel
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.extensions.addRipple
import mob.exchange.tech.conn.utils.extensions.color
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.isVisible
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.extensions.visible
import org.koin.androidx.viewmodel.ext.android.viewModel

class OrderBookChartFragment : Fragment(R.layout.fragment_orderbook), VisibilityListener {
    companion object {
        private const val SYMBOL_KEY = "symbolKey"

        /**
         * Stores the symbol under SYMBOL_KEY in the arguments bundle, where onViewCreated reads it
         * back.
         */
        fun newInstance(symbol: String): OrderBookChartFragment {
            val fragment = OrderBookChartFragment()
            val bundle = Bundle()
            bundle.putString(SYMBOL_KEY, symbol)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Lazy because requireContext needs an attached fragment; the first use is usually the adapter
     * assignment in onViewCreated.
     */
    private val orderBookAdapter: OrderBookChartsAdapter by lazy {
        OrderBookChartsAdapter(
            requireContext()
        )
    }
    internal val viewModel by viewModel<OrderBookViewModel>()

    /**
     * Every emission is submitted to the adapter, even with an empty side. The spinner is swapped
     * for the list only while it is still visible and both ask and bid have items, so a one-sided
     * book keeps the spinner.
     */
    private val orderBookObserver = Observer<PairAskBid<AskBidUIWithOffset>> {
        val progress = this.requireView().findViewById<ProgressBar>(R.id.pb_orderbook)
        if (progress.isVisible && it.bid.isNotEmpty() && it.ask.isNotEmpty()) {
            this.requireView()
                .findViewById<android.widget.ProgressBar>(R.id.pb_orderbook).gone()
            this.requireView()
                .findViewById<RecyclerView>(R.id.rv_orderbook)
                .visible()
        }

        orderBookAdapter.submitItems(it.ask, it.bid)
    }

    /**
     * Sets the amount column header to match the selected type. The fee currency goes through
     * Formatter.removePerp first, and any other type leaves the header text unchanged.
     */
    private val orderBookType = Observer<OrderBookType> {
        when (it) {
            OrderBookType.AMOUNT -> this.requireView()
                .findViewById<TextView>(R.id.tv_amount).text = getString(R.string.amount)
            OrderBookType.SUM_BASE_CURRENCY -> this.requireView()
                .findViewById<TextView>(R.id.tv_amount).text =
                getString(R.string.orderbook_selector_sum, viewModel.baseCurrency)
            OrderBookType.SUM_FEE_CURRENCY -> this.requireView()
                .findViewById<TextView>(R.id.tv_amount).text = getString(
                R.string.orderbook_selector_sum,
                Formatter.removePerp(viewModel.feeCurrency)
            )
            else -> {}
        }
    }

    /**
     * Greys out a button and clears its background when accuracy is at that limit; otherwise it
     * restores the primary colour and ripple. For example, current == min disables only minus,
     * unless min also equals max. The buttons are looked up as nullable, so a layout without them
     * is skipped.
     */
    private val accuracyObserver = Observer<OrderbookAccuracy> {
        val minusButton = this.requireView()
            .findViewById<TextView?>(R.id.btn_minus)

        if (minusButton != null) {
            if (it.current == it.min) {
                minusButton.setTextColor(requireContext().color(R.color.textPrimary_50))
                minusButton.setBackgroundResource(0)
            } else {
                minusButton.setTextColor(requireContext().color(R.color.primary))
                minusButton.addRipple()
            }
        }
        val plusButton = this.requireView()
            .findViewById<TextView?>(R.id.btn_plus)

        if (plusButton != null) {
            if (it.current == it.max) {
                plusButton.setTextColor(requireContext().color(R.color.textPrimary_50))
                plusButton.setBackgroundResource(0)
            } else {
                plusButton.setTextColor(requireContext().color(R.color.primary))
                plusButton.addRipple()
            }
        }
    }

    private var subscribed = false

    /**
     * Shows the toast only when the action's once flag is true; other emissions do nothing.
     */
    private val errorObserver = Observer<Action> {
        if (!it.once) return@Observer
        this.showToast(getString(R.string.something_went_wrong))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Set here so it is ready before onResume subscribes with it; a missing argument becomes
        // an empty symbol.
        viewModel.symbolId = arguments?.getString(SYMBOL_KEY, "") ?: ""

        this.requireView().findViewById<TextView>(R.id.tv_amount).setOnClickListener {
            val dialog = OrderbookTypeSelectorDialog.newInstance(
                viewModel.baseCurrency,
                viewModel.feeCurrency,
                viewModel.type.value ?: OrderBookType.AMOUNT,
            )
            // The choice goes back through the view model, which then drives the orderBookType
            // observer.
            dialog.setSelectListener { type -> viewModel.setOrderBookType(type) }
            dialog.show(this@OrderBookChartFragment.childFragmentManager, null)
        }

        this.requireView().findViewById<TextView>(R.id.btn_minus).setOnClickListener {
            viewModel.minusAccuracy()
        }
        this.requireView().findViewById<TextView>(R.id.btn_plus).setOnClickListener {
            viewModel.plusAccuracy()
        }

        this.requireView().findViewById<RecyclerView>(R.id.rv_orderbook).apply {
            // Turns off item animations, so each submitted book redraws without change animations.
            itemAnimator = null
            adapter = orderBookAdapter
        }
    }

    override fun onResume() {
        super.onResume()
        // Resume and pause are treated as visibility changes, so the subscription follows the
        // foreground state.
        onVisibilityChanged(true)
    }

    override fun onPause() {
        super.onPause()
        onVisibilityChanged(false)
    }

    override fun onVisibilityChanged(visible: Boolean) {
        // Skips a repeated call in the same direction, so subscribe and unsubscribe stay paired.
        if (visible == subscribed) return
        subscribed = visible
        if (visible) {
            // Subscribes the socket and attaches observers before start(), so the first data finds
            // observers in place.
            PublicSubscriptionManager.subscribeOrderbook(viewModel.symbolId)
            viewModel.orderBook.observe(this, orderBookObserver)
            viewModel.accuracy.observe(this, accuracyObserver)
            viewModel.type.observe(this, orderBookType)
            viewModel.error.observe(this, errorObserver)

            viewModel.start()
        } else {
            // Mirrors the visible branch: unsubscribe, detach the same observer instances, then
            // stop the view model.
            PublicSubscriptionManager.unsubscribeOrderbook(viewModel.symbolId)

            viewModel.orderBook.removeObserver(orderBookObserver)
            viewModel.accuracy.removeObserver(accuracyObserver)
            viewModel.type.removeObserver(orderBookType)
            viewModel.error.removeObserver(errorObserver)

            viewModel.stop()
        }
    }
}
