/*
 * Shows a searchable list of currencies and opens DepositFragment for the one tapped. The list
 * stays hidden behind a progress view until base data is in RXCache. onViewCreated builds the list
 * at once if that data is already present, and onResume subscribes to RXCache's ready signal so it
 * can be built later; onPause disposes that subscription. Building the list puts a fixed set of
 * priority codes first, then the currencies the user holds balances in, then all other currencies,
 * each only once. Typed text filters the fragment's full list by prefix, and the adapter receives
 * its own copy of the result.
 */
package mob.exchange.tech.conn.ui.fragments.transfer.select_currency

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.data.network.rest.dto.CurrencyResponse
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.deposit.DepositFragment
import mob.exchange.tech.conn.ui.views.FocusedSearchView
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.visible

open class SelectCurrencyFragment : BaseFragmentNavigation() {

    lateinit var recycler: RecyclerView
    var currencies: MutableList<CurrencyResponse>? = ArrayList()
    /**
     * Created when the fragment is constructed and attached to the recycler in onCreateView.
     */
    open var adapter: CurrenciesAdapter = CurrenciesAdapter(onItemClick())
    /**
     * Assigned in every onResume and disposed in the matching onPause.
     */
    lateinit var symbolsDisposable: Disposable

    /**
     * The order of this array sets the top of the list.
     */
    private val priorityCurrencies = arrayOf("BTC", "ETH", "USD", "DAI", "TUSD", "EURS", "EOS")

    open fun getSourceCurrencies(): List<CurrencyResponse>? {
        // A LinkedHashSet keeps insertion order and ignores entries equal to ones already added,
        // so a currency added as a priority keeps its early place when it is met again among
        // balances or in the full list.
        val hashSetOf = LinkedHashSet<CurrencyResponse>()

        priorityCurrencies.forEach { code ->
            val currency = RXCache.getCurrency(code)
            // Priority or held currencies that are missing from the cache or have payin disabled
            // are skipped here, but they may still come in with the final addAll at the end.
            if (currency?.payinEnabled == true) {
                hashSetOf.add(currency)
            }
        }

            RXCache.getBalances().forEach { balance ->
                val currency = RXCache.getCurrency(balance.currencyId)
                if (currency?.payinEnabled == true) {
                    hashSetOf.add(currency)
                }
            }
        hashSetOf.addAll(RXCache.getAllCurrencies())
        return hashSetOf.toList()
    }

    fun showLoading() {
        requireView().findViewById<View>(R.id.search_recycler).gone()
        requireView().findViewById<View>(R.id.select_symbol_progress).visible()
    }

    fun hideLoading() {
        requireView().findViewById<View>(R.id.search_recycler).visible()
        requireView().findViewById<View>(R.id.select_symbol_progress).gone()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view  = inflater.inflate(R.layout.fragment_select_currency, container, false)
        (activity as AppCompatActivity).apply {
            // The cast throws ClassCastException if the host activity is not an AppCompatActivity.
            setSupportActionBar(view.findViewById(R.id.select_symbol_toolbar))
            supportActionBar?.show()
        }
        recycler = view.findViewById(mob.exchange.tech.conn.R.id.search_recycler)
        recycler.layoutManager = LinearLayoutManager(context)
        recycler.adapter = adapter
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Starts in the loading state; onBaseDataReady hides it.
        showLoading()
        requireView().findViewById<TextView>(R.id.seach_cancel_btn).setOnClickListener { Navigation.goBack()}
        requireView().findViewById<FocusedSearchView>(R.id.csv_select_currency)?.apply {
            setBackAction { Navigation.goBack() }
            setOnTextChanged { onTextChanged(it) }
        }
        // When the data is not ready yet, the subscription made in onResume builds the list later.
        if(RXCache.hasBaseData) onBaseDataReady()
        requireView().findViewById<TextView>(R.id.select_currency_title).text = getString(R.string.deposit)
    }

    override fun onResume() {
        super.onResume()
        // Observed on the main thread because onBaseDataReady touches views.
        symbolsDisposable = RXCache.getOnBaseDataReady()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { onBaseDataReady() }
    }

    override fun onPause() {
        super.onPause()
        symbolsDisposable.dispose()
    }

    open fun onBaseDataReady() {
        hideLoading()

        currencies?.clear()
        // A null result leaves the list cleared and returns without updating the adapter; the base
        // version always returns a list.
        currencies?.addAll(getSourceCurrencies() ?: return)
        // The adapter copies this list, so later changes to currencies do not reach the adapter
        // until this call is made again.
        adapter.setFilteredCurrencies(currencies)
    }

    open fun onTextChanged(text: String) {
        // An empty query restores the full list.
        if(text.isEmpty()) adapter.setFilteredCurrencies(currencies)
        else {
            // Slashes are stripped before matching; for example, "btc/" becomes "BTC" and matches
            // any currency whose id, short name or full name starts with it, ignoring case.
            val t = text.replace("/", "").toUpperCase()
            val filter = currencies?.filter { it ->
                (it.id.indexOf(t, 0, true) == 0) // starts with the query
                    || (it.shortName.indexOf(t, 0, true) == 0) // starts with the query
                    || (it.fullName.toUpperCase().indexOf(t, ignoreCase = true) == 0) // starts with the query
            }
            // If currencies is null, the filter result is null and the adapter shows an empty
            // list.
            adapter.setFilteredCurrencies(filter)
        }
    }

    open fun onItemClick() = View.OnClickListener { view ->
        val currencyId = view.tag.toString()
        val currency = RXCache.getCurrency(currencyId)

        // A currency that is missing from the cache or has payin disabled still opens
        // DepositFragment with the same "currency" argument, with "offline" added as true.
        if (currency?.payinEnabled == true) {
            Navigation.replaceMyself(
                DepositFragment().apply {
                    arguments = Bundle().apply {
                        putString("currency", currencyId)
                    }
                }
            )
        } else {
            Navigation.replaceMyself(
                DepositFragment().apply {
                    arguments = Bundle().apply {
                        putString("currency", currencyId)
                        putBoolean("offline", true)
                    }
                }
            )
        }
    }

}
