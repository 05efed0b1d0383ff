/*
 * Reuses the currency list screen to pick a currency and open its detail view. It swaps in the
 * list ViewModel qualified as VM_ALL and hides the list title after the base view setup. When a
 * currency is tapped, it builds a CurrencyDetailFragment with the currency id under the "currency"
 * argument key and hands it to Navigation.replaceMyself.
 */
package mob.exchange.tech.conn.ui.fragments.currency.detail

import android.os.Bundle
import android.view.View
import android.widget.TextView

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.network.rest.dto.CurrencyResponse
import mob.exchange.tech.conn.di.CurrencyListViewModelTag
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.currency.select_currency.CurrencyListFragment
import mob.exchange.tech.conn.ui.fragments.currency.select_currency.CurrencyListViewModel
import mob.exchange.tech.conn.utils.extensions.gone

import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.qualifier.named

class SelectCurrencyFragment : CurrencyListFragment() {

    /**
     * Resolved lazily from Koin on first access, using the VM_ALL name qualifier, which must match
     * the name used where CurrencyListViewModel is registered.
     */
    override val viewModel: CurrencyListViewModel by lazy {
        getViewModel(qualifier = named(CurrencyListViewModelTag.VM_ALL.name))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.tvCurrencyListTitle).gone()
    }

    /**
     * The detail fragment receives only the id, under the key "currency", and has to read it back
     * with that same key.
     */
    override fun onItemClick(currency: CurrencyResponse) {
        val currencyDetailFragment = CurrencyDetailFragment().apply {
            arguments = Bundle().apply {
                putString("currency", currency.id)
            }
        }

        Navigation.replaceMyself(currencyDetailFragment)
    }
}
