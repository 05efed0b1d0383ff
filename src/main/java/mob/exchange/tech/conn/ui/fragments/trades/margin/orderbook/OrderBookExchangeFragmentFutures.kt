/*
 * Shows the futures order book: a RecyclerView of ask and bid rows, a current-price label,
 * accuracy plus/minus buttons and a selector for what the size columns show. onViewCreated wires
 * the views and subscribes to the OrderBookViewModel's LiveData, which then drives the adapter,
 * the button states and the column labels. Streaming is started and stopped from
 * onVisibilityChanged, and clear stops it too. Price taps are forwarded to the parent fragment,
 * which has to implement OrderBookPriceClickListener.
 */
package mob.exchange.tech.conn.ui.fragments.trades.margin.orderbook

import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment

import kotlinx.android.synthetic.main.fragment_orderbook_exchange_futures.*

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.domain.interactors.orderbook.calculation.OrderbookAccuracy
import mob.exchange.tech.conn.domain.models.orderbook.OrderBookType
import mob.exchange.tech.conn.navigation.listeners.VisibilityListener
import mob.exchange.tech.conn.ui.dialogs.OrderbookTypeSelectorDialog
import mob.exchange.tech.conn.ui.fragments.orderbook.OrderBookViewModel
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.extensions.addRipple
import mob.exchange.tech.conn.utils.extensions.color
import mob.exchange.tech.conn.utils.extensions.showToast

import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class OrderBookExchangeFragmentFutures :
    Fragment(R.layout.fragment_orderbook_exchange_futures), VisibilityListener {

    /**
     * The parent fragment is hard-cast here, so any parent that does not implement
     * OrderBookPriceClickListener fails the first time the adapter is touched in onViewCreated.
     */
    private val orderBookAdapter by lazy {
        OrderBookExchangeAdapter(
            this.requireContext(),
            this.parentFragment as OrderBookPriceClickListener
        )
    }
    /**
     * Koin passes 5 to the view model as its construction parameter.
     */
    private val viewModel by viewModel<OrderBookViewModel> { parametersOf(5) }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Seeds the adapter with empty ask and bid lists before it is attached and before any
        // orderBook value arrives.
        orderBookAdapter.submitItems(arrayListOf(), arrayListOf())
        rvOrderBook.adapter = orderBookAdapter
        rvOrderBook.setHasFixedSize(true)
        // With no item animator, the frequent row updates redraw in place without change
        // animations.
        rvOrderBook.itemAnimator = null
        btnOrderBookType.addRipple(selectable = false)

        // Here the parent is cast safely, so a tap with no listener parent does nothing, unlike
        // the hard cast used for the adapter.
        tvCurrentPrice.setOnClickListener { (parentFragment as? OrderBookPriceClickListener)?.onPriceClicked(tvCurrentPrice.text.toString()) }
        btnOrderBookType.setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.ExchangeMarginAmountSum)
            showOrderBookTypeDialog()
        }
        btnPlus.setOnClickListener { viewModel.plusAccuracy() }
        btnMinus.setOnClickListener { viewModel.minusAccuracy() }

        // Observers are bound to viewLifecycleOwner, so they are dropped when the view is
        // destroyed, even if the fragment itself stays.
        viewModel.accuracy.observe(viewLifecycleOwner) { setAccuracy(it) }
        viewModel.orderBook.observe(viewLifecycleOwner) { orderBookAdapter.submitItems(it.ask, it.bid) }
        viewModel.type.observe(viewLifecycleOwner) { setOrderBookType(it) }
        viewModel.error.observe(viewLifecycleOwner) {
            // A toast appears only when the error's once flag is true.
            if (it.once) {
                showToast(R.string.something_went_wrong)
            }
        }
    }


    override fun onVisibilityChanged(visible: Boolean) {
        if (visible) {
            viewModel.start()
        } else {
            viewModel.stop()
        }
    }

    /**
     * Greys out minus at the minimum and plus at the maximum and removes their background,
     * otherwise colours and ripples them. For example, with current == min only minus is greyed.
     * Clicks stay wired either way.
     */
    private fun setAccuracy(accuracy: OrderbookAccuracy) {
        btnMinus?.apply {
            if (accuracy.current == accuracy.min) {
                setTextColor(requireContext().color(R.color.textPrimary_50))
                setBackgroundResource(0)
            } else {
                setTextColor(requireContext().color(R.color.primary))
                addRipple()
            }
        }
        btnPlus?.apply {
            if (accuracy.current == accuracy.max) {
                setTextColor(requireContext().color(R.color.textPrimary_50))
                setBackgroundResource(0)
            } else {
                setTextColor(requireContext().color(R.color.primary))
                addRipple()
            }
        }
    }

    /**
     * The chosen label goes on the selector button and on both the bid and ask column headers.
     */
    private fun setOrderBookType(type: OrderBookType) {
        val baseCurrency = viewModel.baseCurrency
        val feeCurrency = viewModel.feeCurrency
        val name = when (type) {
            OrderBookType.AMOUNT -> getString(R.string.amount)
            OrderBookType.SUM_BASE_CURRENCY -> getString(R.string.orderbook_selector_sum, baseCurrency)
            OrderBookType.SUM_FEE_CURRENCY -> getString(R.string.orderbook_selector_sum, feeCurrency)
        }
        btnOrderBookType.text = name
        tvBidAmount.text = name
        tvAskAmount.text = name
    }


    private fun showOrderBookTypeDialog() {
        val baseCurrency = viewModel.baseCurrency
        val feeCurrency = viewModel.feeCurrency
        // No dialog opens until the view model has emitted a type.
        val currentOrderType = viewModel.type.value ?: return
        OrderbookTypeSelectorDialog.newInstance(baseCurrency, feeCurrency, currentOrderType)
            .apply { setSelectListener { viewModel.setOrderBookType(it) } }
            .show(childFragmentManager, null)
    }

    fun setSymbol(symbol: String) {
        viewModel.setSymbolId(symbol)
    }

    fun clear() {
        viewModel.stop()
    }

    /**
     * The safe call turns this into a no-op when the view does not exist.
     */
    fun setPrice(price: String) {
        tvCurrentPrice?.text = price
    }

}
