/*
 * Shows a bottom sheet with two buttons, each of which opens a transfer screen. One shared click
 * listener matches the clicked view's id to choose the screen, forwards with Navigation.goForward
 * and then dismisses the sheet. The screens take their inputs from this fragment's arguments:
 * "symbol" for the margin transfer, and "currency" with "allowWithdraw" for the derivatives
 * transfer.
 */
package mob.exchange.tech.conn.ui.fragments.trades.futures

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.navigation.NavigationFragment
import mob.exchange.tech.conn.ui.fragments.margin.transfer.TransferMarginFragment
import mob.exchange.tech.conn.ui.fragments.transfer.TransferFragment
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.Formatter

class MarginOrDerivativesSelectorDialog : BottomSheetDialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return layoutInflater.inflate(R.layout.futures_dialog_margin_derivatives, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        with(requireView()) {
            findViewById<TextView>(R.id.btnTransferToDerivatives).setOnClickListener(
                listener
            )
            findViewById<TextView>(R.id.btnMargin).setOnClickListener(
                listener
            )
        }
    }

    /**
     * Built when the fragment is constructed, but requireView() inside it only runs on a click,
     * after the view exists.
     */
    private val listener = View.OnClickListener {
        when (it.id) {
            // Each branch compares the clicked id with the id of the button looked up in the
            // current view.
            requireView().findViewById<TextView>(R.id.btnTransferToDerivatives).id -> {
                openTransferFragment()
            }
            requireView().findViewById<TextView>(R.id.btnMargin).id -> {
                openTransferMarginFragment()
            }
        }
        // Runs whichever branch matched, so every click closes the sheet, even one that opened
        // nothing.
        dismiss()
    }

    private fun openTransferMarginFragment() {
        AnalyticsManager.sendEvent(AnalyticsManager.Event.ExchangeMarginAddMargin)
        // With no "symbol" argument nothing is opened, but the listener still dismisses the sheet.
        arguments?.getString("symbol")?.let { symbol ->
            Navigation.goForward(TransferMarginFragment.newInstance(symbol) as NavigationFragment)
        }
    }

    private fun openTransferFragment() {
        val currency = arguments?.getString("currency")
        // Falls back to false both when arguments are null and when the key is absent.
        val allowWithdraw = arguments?.getBoolean("allowWithdraw", false) ?: false
        val fragment = TransferFragment.newInstance(
            currency = currency,
            side = "derivatives",
            allowDerivatives = Formatter.isUSDT(currency),
            allowWithdraw = allowWithdraw
        )
        Navigation.goForward(fragment as NavigationFragment)
    }
}
