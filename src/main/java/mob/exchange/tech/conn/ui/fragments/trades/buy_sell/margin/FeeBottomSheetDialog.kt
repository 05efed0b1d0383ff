/*
 * Shows a bottom sheet with the taker fee and, optionally, the maker fee for an order. getInstance
 * stores five strings in the fragment arguments, and onViewCreated reads them back into the
 * inflated dialog_fee views. Any missing argument becomes an empty string. The maker row is hidden
 * when no maker percentage is given.
 */
package mob.exchange.tech.conn.ui.fragments.trades.buy_sell.margin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.android.synthetic.main.dialog_fee.view.*
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.visible

/**
 * Reads its data only from arguments, so create it through getInstance rather than the
 * constructor.
 */
class FeeBottomSheetDialog : BottomSheetDialogFragment() {

    /**
     * Bundle keys shared by getInstance when writing and onViewCreated when reading, so both must
     * use the same constants.
     */
    companion object {
        private const val TAKER_KEY = "taker"
        private const val TAKER_PERCENT_KEY = "takerPercent"
        private const val MAKER_KEY = "maker"
        private const val MAKER_PERCENT_KEY = "makerPercent"
        private const val CURRENCY_KEY = "currency"

        /**
         * Each value is passed as display-ready text; percentages are given without the percent
         * sign, which is appended on display.
         */
        fun getInstance(
            taker: String,
            takerPercent: String,
            maker: String,
            makerPercent: String,
            currency: String
        ): FeeBottomSheetDialog {
            return FeeBottomSheetDialog().apply {
                arguments = Bundle().apply {
                    putString(TAKER_KEY, taker)
                    putString(TAKER_PERCENT_KEY, takerPercent)
                    putString(MAKER_KEY, maker)
                    putString(MAKER_PERCENT_KEY, makerPercent)
                    putString(CURRENCY_KEY, currency)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the dialog fragment attaches the returned view itself.
        return inflater.inflate(R.layout.dialog_fee, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().tvTaker.text = arguments?.getString(TAKER_KEY) ?: ""
        // The percent sign is always appended, so "0.1" shows as "0.1%", and a missing value shows
        // as just "%".
        requireView().tvTakerPercent.text =
            StringBuilder().append(arguments?.getString(TAKER_PERCENT_KEY) ?: "").append('%').toString()
        val maker = arguments?.getString(MAKER_KEY) ?: ""
        val makerPercent = arguments?.getString(MAKER_PERCENT_KEY) ?: ""
        // The maker row is shown only when a maker fee percentage was passed
        if (makerPercent.isNotEmpty()) {
            requireView().tvMaker.text = maker
            requireView().tvMakerPercent.text = "$makerPercent%"
            requireView().groupMaker.visible()
        } else {
            requireView().groupMaker.gone()
        }

        // The same currency label goes to both rows, and the maker row gets it even when that row
        // is hidden.
        val currency = arguments?.getString(CURRENCY_KEY) ?: ""
        requireView().tvTakerCurrency.text = currency
        requireView().tvMakerCurrency.text = currency
    }


}
