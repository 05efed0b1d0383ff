/*
 * A base screen for picking a currency: a search field drives the view model's filter and a
 * RecyclerView shows the results. A progress bar stays up until the first list value arrives. By
 * default Koin supplies a CurrencyListViewModel under the deposit qualifier, and subclasses may
 * override viewModel. Subclasses decide through onItemClick what a tap does.
 */
package mob.exchange.tech.conn.ui.fragments.currency.select_currency

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.network.rest.dto.CurrencyResponse
import mob.exchange.tech.conn.di.CurrencyListViewModelTag
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.views.search.SearchEditText
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.visible
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.qualifier.named

abstract class CurrencyListFragment: BaseFragmentNavigation(R.layout.fragment_currency_list) {

    /**
     * Because of lazy, the Koin lookup happens on first use in onViewCreated.
     */
    open val viewModel by lazy {
        getViewModel<CurrencyListViewModel>(qualifier = named(CurrencyListViewModelTag.VM_DEPOSIT.name))
    }
    /**
     * The adapter is created with the fragment, so it outlives the view and is attached to each
     * new RecyclerView in onViewCreated.
     */
    protected val recyclerAdapter = CurrencyListAdapter(this::onItemClick)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // This needs requireView, so it can only run once the view exists.
        showLoading()
        requireView().findViewById<RecyclerView>(R.id.rvCurrency).adapter = recyclerAdapter
        val searchView = requireView().findViewById<SearchEditText>(R.id.searchView)
        searchView.setSearchIconIsAvailable(false)
        searchView.setDoOnExit { Navigation.goBack() }
        searchView.setOnTextChangedListener {
            viewModel.onTextChanged(it)
        }
        // LiveData delivers a value it already holds at once when observed, so the default view
        // model's initial list ends loading immediately.
        viewModel.currencies.observe(viewLifecycleOwner) {
            hideLoading()
            recyclerAdapter.setCurrencies(it)
        }
    }

    /**
     * The list and the progress bar are toggled in opposite ways, so only one of them is visible
     * at a time.
     */
    protected fun showLoading() {
        requireView().findViewById<RecyclerView>(R.id.rvCurrency).gone()
        requireView().findViewById<ProgressBar>(R.id.progress).visible()
    }

    protected fun hideLoading() {
        requireView().findViewById<RecyclerView>(R.id.rvCurrency).visible()
        requireView().findViewById<ProgressBar>(R.id.progress).gone()
    }

    abstract fun onItemClick(currency: CurrencyResponse)
}
