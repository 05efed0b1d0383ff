/*
 * Shows an order book of asks and bids for one symbol, with a precision stepper, a type selector
 * and a current-price header. User taps go to OrderBookViewModel, and four LiveData streams
 * (accuracy, orderBook, type, error) are observed back into the views for the view lifecycle. The
 * host tab drives it through setSymbol, setPrice, clear and onVisibilityChanged; the last starts
 * or stops the view model on visibility. Price taps on rows and on the header go to the parent
 * fragment, so the parent must implement OrderBookPriceClickListener.
 */
package mob.exchange.tech.conn.ui.fragments.trades.margin.orderbook

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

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

class OrderBookExchangeFragment : Fragment(R.layout.fragment_orderbook_exchange), VisibilityListener {

    /**
     * Lazy, so requireContext and the parent cast run only on first use in onViewCreated. The cast
     * is hard: a parent that does not implement OrderBookPriceClickListener throws here.
     */
    private val orderBookAdapter by lazy {
        OrderBookExchangeAdapter(
            context = requireContext(),
            priceClickListener = parentFragment as OrderBookPriceClickListener
        )
    }

    /**
     * Passes 5 as the parameter to the view model's Koin definition.
     */
    private val viewModel: OrderBookViewModel by viewModel { parametersOf(5) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        with(requireView().findViewById<RecyclerView>(R.id.rvOrderBook)) {
            // Empty ask and bid lists give the list a blank state until the first orderBook value
            // arrives.
            adapter = orderBookAdapter.apply { this.submitItems(arrayListOf(), arrayListOf()) }
            setHasFixedSize(true)
            // With no animator, each submitted book redraws rows without change animations.
            itemAnimator = null
        }

        with(requireView().findViewById<TextView>(R.id.btnOrderBookType)) {
            addRipple(selectable = true)
        }

        // This cast is safe, so a parent without the listener just ignores header taps.
        requireView().findViewById<TextView>(R.id.tvCurrentPrice).setOnClickListener {
            (parentFragment as? OrderBookPriceClickListener)?.onPriceClicked(
                requireView().findViewById<TextView>(R.id.tvCurrentPrice).text.toString()
            )
        }

        requireView().findViewById<TextView>(R.id.btnOrderBookType).setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.ExchangeMarginAmountSum)
            showOrderBookTypeDialog()
        }

        requireView().findViewById<TextView>(R.id.btnPlus).setOnClickListener {
            viewModel.plusAccuracy()
        }
        requireView().findViewById<TextView>(R.id.btnMinus).setOnClickListener {
            viewModel.minusAccuracy()
        }

        viewModel.accuracy.observe(viewLifecycleOwner) {
            setAccuracy(it)
        }
        viewModel.orderBook.observe(viewLifecycleOwner) {
            orderBookAdapter.submitItems(it.ask, it.bid)
        }
        viewModel.type.observe(viewLifecycleOwner) {
            setOrderBookType(it)
        }
        viewModel.error.observe(viewLifecycleOwner) {
            // A toast appears only when the error event's once flag reads true; other emissions
            // are dropped.
            if (!it.once) return@observe
            showToast(R.string.something_went_wrong)
        }
    }

    fun setSymbol(symbol: String) {
        viewModel.setSymbolId(symbol)
    }

    fun clear() {
        viewModel.stop()
    }

    fun setPrice(price: String) {
        // requireView still throws if called before the view exists or after it is gone. The safe
        // call only covers a missing price view.
        requireView().findViewById<TextView>(R.id.tvCurrentPrice)?.text = price
    }

    /**
     * Polling the book is tied to visibility, so a hidden tab stops the view model just as clear
     * does.
     */
    override fun onVisibilityChanged(visible: Boolean) {
        if (visible) {
            viewModel.start()
        } else {
            viewModel.stop()
        }
    }

    /**
     * Each stepper button is greyed and loses its ripple at its limit. For example, current equal
     * to min greys minus while plus stays primary; min equal to max greys both.
     */
    private fun setAccuracy(accuracy: OrderbookAccuracy) {
        requireView().findViewById<TextView>(R.id.btnMinus)?.let {
            if (accuracy.current == accuracy.min) {
                it.setTextColor(requireContext().color(R.color.textPrimary_50))
                it.setBackgroundResource(0)
            } else {
                it.setTextColor(requireContext().color(R.color.primary))
                it.addRipple()
            }
        }

        requireView().findViewById<TextView>(R.id.btnPlus)?.let {
            if (accuracy.current == accuracy.max) {
                it.setTextColor(requireContext().color(R.color.textPrimary_50))
                it.setBackgroundResource(0)
            } else {
                it.setTextColor(requireContext().color(R.color.primary))
                it.addRipple()
            }
        }
    }

    private fun setOrderBookType(type: OrderBookType) {
        // Currency names are read when the type changes, so the labels show whatever the view
        // model holds at that moment.
        val baseCurrency = viewModel.baseCurrency
        val feeCurrency = viewModel.feeCurrency
        val value = when (type) {
            OrderBookType.AMOUNT -> getString(R.string.amount)
            OrderBookType.SUM_BASE_CURRENCY -> getString(R.string.orderbook_selector_sum, baseCurrency)
            OrderBookType.SUM_FEE_CURRENCY -> getString(R.string.orderbook_selector_sum, feeCurrency)
        }

        // The same label is set on the selector button and on both column headers.
        requireView().findViewById<TextView>(R.id.btnOrderBookType).text = value
        requireView().findViewById<TextView>(R.id.tvBidAmount).text = value
        requireView().findViewById<TextView>(R.id.tvAskAmount).text = value
    }

    private fun showOrderBookTypeDialog() {
        val baseCurrency = viewModel.baseCurrency
        val feeCurrency = viewModel.feeCurrency
        // With no type emitted yet, the tap does nothing and no dialog opens.
        val value = viewModel.type.value ?: return
        val dialog = OrderbookTypeSelectorDialog.newInstance(baseCurrency, feeCurrency, value)
        dialog.setSelectListener {
            viewModel.setOrderBookType(it)
        }
        // The chosen type goes to viewModel.setOrderBookType. Labels change only when the type
        // stream emits again.
        dialog.show(childFragmentManager, null)
    }
}
