/*
 * Bottom sheet that picks how the order book is displayed: as amount, as a sum in the base
 * currency or as a sum in the fee currency. newInstance stores the two currency codes and the
 * current type in the fragment arguments. Lazy properties read those arguments when onViewCreated
 * first uses them, to label the buttons and highlight the current choice. One shared click handler
 * deselects the other buttons, dismisses the sheet and passes the new type to selectListener.
 */
package mob.exchange.tech.conn.ui.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.domain.models.orderbook.OrderBookType
import mob.exchange.tech.conn.utils.Formatter

class OrderbookTypeSelectorDialog : BottomSheetDialogFragment() {

    /**
     * The var below already produces a JVM method setSelectListener(Function1). JvmName renames
     * this function so the two signatures don't clash.
     */
    @JvmName("setSelectListenerFn") fun setSelectListener(value: ((OrderBookType) -> Unit)?) { selectListener = value }
    var selectListener: ((OrderBookType) -> Unit)? = null

    private val baseCurrency: String by lazy {
        // A missing argument gives an empty label value instead of failing.
        arguments?.getString(ARG_BASE_CURRENCY) ?: ""
    }
    private val feeCurrency: String by lazy {
        arguments?.getString(ARG_FEE_CURRENCY) ?: ""
    }
    private val type: OrderBookType by lazy {
        // Falls back to AMOUNT when the argument is absent or not an OrderBookType.
        arguments?.getSerializable(ARG_TYPE) as? OrderBookType ?: OrderBookType.AMOUNT
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = layoutInflater.inflate(R.layout.dialog_orderbook_type, null)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<TextView>(R.id.btn_base_currency).text =
            context?.getString(R.string.orderbook_selector_sum, baseCurrency)
        // The fee currency code goes through Formatter.removePerp before it is formatted into the
        // same template as the base currency.
        requireView().findViewById<TextView>(R.id.btn_fee_currency).text =
            context?.getString(
                R.string.orderbook_selector_sum,
                Formatter.removePerp(feeCurrency)
            )

        val listener = View.OnClickListener {
            // The current type starts out selected, so tapping it is ignored: the sheet stays open
            // and no callback fires.
            if (it.isSelected) return@OnClickListener
            it.isSelected = !it.isSelected

            // Matches the tapped view's id against the three buttons and clears the other two.
            // This local type shadows the lazy argument property. Any other id falls back to
            // AMOUNT.
            val type: OrderBookType = when (it.id) {
                requireView().findViewById<TextView>(R.id.btn_amount).id -> {
                    requireView().findViewById<TextView>(R.id.btn_base_currency).isSelected = false
                    requireView().findViewById<TextView>(R.id.btn_fee_currency).isSelected = false
                    OrderBookType.AMOUNT
                }
                requireView().findViewById<TextView>(R.id.btn_base_currency).id -> {
                    requireView().findViewById<TextView>(R.id.btn_amount).isSelected = false
                    requireView().findViewById<TextView>(R.id.btn_fee_currency).isSelected = false
                    OrderBookType.SUM_BASE_CURRENCY
                }
                requireView().findViewById<TextView>(R.id.btn_fee_currency).id -> {
                    requireView().findViewById<TextView>(R.id.btn_amount).isSelected = false
                    requireView().findViewById<TextView>(R.id.btn_base_currency).isSelected = false
                    OrderBookType.SUM_FEE_CURRENCY
                }
                else -> {
                    OrderBookType.AMOUNT
                }
            }
            dismiss()
            // Runs only for a tap that changes the selection, after dismissal has been requested.
            // The listener is null if it was never set or was cleared in onDestroyView.
            selectListener?.invoke(type)
        }

        requireView().findViewById<TextView>(R.id.btn_amount).setOnClickListener(listener)
        requireView().findViewById<TextView>(R.id.btn_base_currency).setOnClickListener(listener)
        requireView().findViewById<TextView>(R.id.btn_fee_currency).setOnClickListener(listener)

        // Highlights the type passed in. Adding a value to OrderBookType needs a button and a
        // branch here.
        when (type) {
            OrderBookType.AMOUNT -> {
                requireView().findViewById<TextView>(R.id.btn_amount).isSelected = true
            }
            OrderBookType.SUM_BASE_CURRENCY -> {
                requireView().findViewById<TextView>(R.id.btn_base_currency).isSelected = true
            }
            OrderBookType.SUM_FEE_CURRENCY -> {
                requireView().findViewById<TextView>(R.id.btn_fee_currency).isSelected = true
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the caller's lambda with the view. The listener is not saved, so after recreation
        // it must be set again or choices go unreported.
        selectListener = null
    }

    companion object {
        private const val ARG_BASE_CURRENCY = "ARG_BASE_CURRENCY"
        private const val ARG_FEE_CURRENCY = "ARG_FEE_CURRENCY"
        private const val ARG_TYPE = "ARG_TYPE"
        fun newInstance(
            baseCurrency: String,
            feeCurrency: String,
            type: OrderBookType
        ): OrderbookTypeSelectorDialog {
            // The values go through arguments so that a recreated fragment can read them back.
            val fragment = OrderbookTypeSelectorDialog()
            val args = Bundle().apply {
                putString(ARG_BASE_CURRENCY, baseCurrency)
                putString(ARG_FEE_CURRENCY, feeCurrency)
                putSerializable(ARG_TYPE, type)
            }
            fragment.arguments = args
            return fragment
        }
    }
}
