/*
 * Bottom sheet that lists target currencies with their available balances from RXCache. Picking
 * one sends the currency back through the fragment result API under the request key supplied by
 * the caller, then closes the sheet. Callers put the base currency, the currency list and the
 * request key into the arguments using the companion keys.
 */
package mob.exchange.tech.conn.ui.fragments.converter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.cache.RXCache

class SelectCurrencyDialog : BottomSheetDialogFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated with a null root, so the layout root's own layout params are not applied.
        return layoutInflater.inflate(R.layout.transfer_account_select_dialog, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val baseCurrency = arguments?.getString(KEY_BASE_CURRENCY)
        val toCurrencies = arguments?.getStringArrayList(KEY_CURRENCIES)

        // Both arguments must be present, otherwise the list gets no adapter and shows nothing.
        // The base currency is only checked for presence.
        if (baseCurrency != null && toCurrencies != null) {
            // A currency missing from RXCache.balances shows as "0.0" followed by its code, for
            // example "0.0 BTC".
            val currencies = toCurrencies.map { currency ->
                CurrencyItem(
                    currency = currency,
                    balance = "${RXCache.balances[currency]?.available ?: "0.0"} $currency"
                )
            }

            requireView().findViewById<RecyclerView>(R.id.accountList).apply {
                layoutManager = LinearLayoutManager(requireContext())
                adapter = CurrenciesAdapter(currencies) {
                    // A missing request key falls back to an empty string, so only a listener
                    // registered under that key receives the result.
                    val requestKey = arguments?.getString(KEY_REQUEST_KEY) ?: ""
                    setFragmentResult(requestKey, bundleOf(KEY_SELECTED_CURRENCY to it))
                    dismiss()
                }
            }
        }
    }

    /**
     * Keys shared between this dialog and whoever opens it. The result bundle holds the chosen
     * currency under KEY_SELECTED_CURRENCY.
     */
    companion object {
        const val KEY_REQUEST_KEY = "KEY_REQUEST_KEY"
        const val KEY_BASE_CURRENCY = "KEY_BASE_CURRENCY"
        const val KEY_CURRENCIES = "KEY_CURRENCIES"
        const val KEY_SELECTED_CURRENCY = "KEY_SELECTED_CURRENCY"
    }
}
