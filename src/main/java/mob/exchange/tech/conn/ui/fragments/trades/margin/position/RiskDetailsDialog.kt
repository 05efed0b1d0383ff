/*
 * Shows a margin risk value in a bottom sheet, next to fixed labels for the risk bands.
 * getInstance stores the risk as a String argument. onCreateDialog makes the sheet open fully
 * expanded, and onViewCreated writes the value into the layout.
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

class RiskDetailsDialog: BottomSheetDialogFragment() {

    companion object {
        private const val ARG_RISK = "ARG_RISK"
        /**
         * The risk is passed as text and shown without parsing, so any string is accepted.
         */
        fun getInstance(risk: String): RiskDetailsDialog {
            val dialog = RiskDetailsDialog()
            val bundle = Bundle()
            bundle.putString(ARG_RISK, risk)
            dialog.arguments = bundle
            return dialog
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setOnShowListener {
            // If the sheet container is missing, the listener returns and the expanded state is
            // not forced.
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
    ) = inflater.inflate(R.layout.dialog_risk_detail, container, false)

    // Задайте и обрабатывайте данные в пользовательском интерфейсе.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A missing argument returns early and leaves every text view as inflated.
        val risk = arguments?.getString(ARG_RISK) ?: return
        // Only "%" is appended, so "42" shows as "42%".
        requireView().findViewById<TextView>(R.id.tvRiskAmount).text = "$risk%"
        // These band labels are constants and are not compared against the risk value here.
        requireView().findViewById<TextView>(R.id.tvRisk1).text = "0-49%"
        requireView().findViewById<TextView>(R.id.tvRisk2).text = "50-79%"
        requireView().findViewById<TextView>(R.id.tvRisk3).text = "80-99%"
        requireView().findViewById<TextView>(R.id.tvRisk4).text = "100%"
    }
}
