/*
 * Shows the details of one margin position in a bottom sheet. getInstance stores the position as a
 * Parcelable argument, and onViewCreated reads it back and writes each field into the layout's
 * text views. onCreateDialog adds a show listener that opens the sheet fully expanded instead of
 * in its default state.
 */
package mob.exchange.tech.conn.ui.fragments.trades.margin.position

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.domain.models.margin.MarginPositionFull
import mob.exchange.tech.conn.utils.Formatter

class PositionDetailsDialog: BottomSheetDialogFragment() {

    companion object {
        private const val ARG_POSITION = "ARG_POSITION"
        /**
         * Always use this factory, because onViewCreated reads the position only from these
         * arguments.
         */
        fun getInstance(position: MarginPositionFull): PositionDetailsDialog {
            val dialog = PositionDetailsDialog()
            val bundle = Bundle()
            bundle.putParcelable(ARG_POSITION, position)
            dialog.arguments = bundle
            return dialog
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setOnShowListener {
            // If the Material sheet container is not found, the listener returns and the sheet
            // keeps its default state.
            val bottomSheet = (it as BottomSheetDialog).findViewById<View>(R.id.design_bottom_sheet) ?: return@setOnShowListener
            val bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet)
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
        return dialog
    }

    // Создайте пользовательский интерфейс для диалогового окна при создании вью.
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.dialog_position_details, container, false)

    // Задайте и обрабатывайте данные в пользовательском интерфейсе.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Without the argument the method returns at once and the layout keeps its inflated
        // defaults.
        val position = arguments?.getParcelable<MarginPositionFull>(ARG_POSITION) ?: return
        // Only the quote currency goes through Formatter.removePerp; the base currency is shown as
        // stored.
        val quote = Formatter.removePerp(position.quoteCurrency)
        // Values use their default string form with no rounding, so quantity 0.5 with base BTC
        // shows "0.5 BTC".
        requireView().findViewById<TextView>(R.id.tvPositionSizeAmount).text = "${position.quantity} ${position.baseCurrency}"
        requireView().findViewById<TextView>(R.id.tvEntryPriceAmount).text = "${position.priceEntry} $quote"
        requireView().findViewById<TextView>(R.id.tvLiqPriceAmount).text = "${position.priceLiquidation} $quote"
        requireView().findViewById<TextView>(R.id.tvUnrPnlAmount).text = "${position.unrPnl} $quote"
        requireView().findViewById<TextView>(R.id.tvPnlAmount).text = "${position.pnl} $quote"
        requireView().findViewById<TextView>(R.id.tvMarginAmount).text = "${position.marginBalance} $quote"
        // Risk is shown as given, with "%" appended, so 42 becomes "42%".
        requireView().findViewById<TextView>(R.id.tvRiskAmount).text = "${position.risk}%"
        // The four band labels are fixed text that does not depend on the position.
        requireView().findViewById<TextView>(R.id.tvRisk1).text = "0-49%"
        requireView().findViewById<TextView>(R.id.tvRisk2).text = "50-79%"
        requireView().findViewById<TextView>(R.id.tvRisk3).text = "80-99%"
        requireView().findViewById<TextView>(R.id.tvRisk4).text = "100%"
    }
}
