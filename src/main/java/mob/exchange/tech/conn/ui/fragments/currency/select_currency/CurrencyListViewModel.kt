/*
 * Fetches the currency list once at construction and exposes a filtered copy as LiveData. Each
 * text change filters the full list again from scratch.
 */
package mob.exchange.tech.conn.ui.fragments.currency.select_currency

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import mob.exchange.tech.conn.data.network.rest.dto.CurrencyResponse
import mob.exchange.tech.conn.domain.interactors.currency.currency_list.ICurrencyListInteractor

class CurrencyListViewModel(
    interactor: ICurrencyListInteractor
) : ViewModel() {

    /**
     * Filtering never fetches again; it only reads this list.
     */
    private val unfilteredCurrencies = interactor.getCurrencies()
    private val mutableCurrencies = MutableLiveData(unfilteredCurrencies)

    val currencies: LiveData<List<CurrencyResponse>> = mutableCurrencies

    fun onTextChanged(text: String) {
        // Empty text puts back the full list.
        if(text.isEmpty()) {
            mutableCurrencies.value = unfilteredCurrencies
            return
        }
        // Slashes are dropped before matching, so "E/T" searches for "ET". A query made only of
        // slashes becomes empty and then matches every currency.
        val query = text.replace("/","")
        val filtered = mutableListOf<CurrencyResponse>()
        unfilteredCurrencies.forEach {
            // A match requires indexOf to return 0, which makes it a case-insensitive prefix test:
            // "bt" matches "BTC" but not "WBTC".
            if(it.id.indexOf(query, ignoreCase = true) == 0
                || it.shortName.indexOf(query, ignoreCase = true) == 0
                || it.fullName.indexOf(query, ignoreCase = true) == 0
                ) {
                filtered.add(it)
            }
        }
        mutableCurrencies.value = filtered
    }
}
