/*
 * Shows the user's deposit history as a list, filtered by a date range and by search text, and
 * refreshed whenever the shared RXCache reports new transaction history. Rows come from
 * getRecyclerData, are narrowed by filterData, and are copied into the adapter by onHistory or
 * applyFilter. Scrolling to the end asks the API for another page of history and hands it to
 * RXCache rather than to the adapter. Tapping a transaction hash opens a block-explorer URL built
 * from a currency-to-prefix map read once from an asset file; if no prefix is found, a toast is
 * shown instead.
 */
package mob.exchange.tech.conn.ui.fragments.history

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import timber.log.Timber

import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.domain.models.CurrencyTransactionHistory
import mob.exchange.tech.conn.ui.App
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.reports.filter.FilterData
import mob.exchange.tech.conn.ui.views.WrapContentLinearLayoutManager
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.EndlessRecyclerViewScrollListener
import mob.exchange.tech.conn.utils.Formatter

open class DepositHistoryTabFragment : BaseFragmentNavigation(), HistoryFragmentFilterable {
    private lateinit var recycler: RecyclerView
    private lateinit var noHistoryText: TextView
    private lateinit var adapter: HistoryRecyclerAdapter

    /**
     * Holds the cache subscription made in onResume and any page requests started while scrolling.
     * onPause clears it, which disposes all of them but leaves the container usable for the next
     * onResume.
     */
    val compositeDisposable = CompositeDisposable()

    /**
     * The time of day is a quoted literal, so formatting any date gives that day's midnight
     * string. Formatter.getDateFormatSrc parses the string back into the day's lower bound;
     * endDateFormat gives the 23:59:59 upper bound the same way.
     */
    private val startDateFormat = SimpleDateFormat("yyyy-MM-dd'T00:00:00.000Z'", Locale.getDefault())
    private val endDateFormat = SimpleDateFormat("yyyy-MM-dd'T23:59:59.000Z'", Locale.getDefault())

    /**
     * Unfiltered snapshot taken in onHistory. applyFilter filters this snapshot again without
     * reloading it.
     */
    private var data: List<CurrencyTransactionHistory> = arrayListOf()

    private var filterData = FilterData()
    private var searchText: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_history_tab, container, false)
        adapter = HistoryRecyclerAdapter(onItemClick())
        recycler = view.findViewById(R.id.markets_tab_recycler)
        // This layout manager is replaced at the end of this method by the one the scroll listener
        // watches.
        recycler.layoutManager = WrapContentLinearLayoutManager(requireContext())
        recycler.adapter = adapter
        noHistoryText = view.findViewById(R.id.no_history)
        // Fills the list from whatever the cache already holds before any page request is made.
        onHistory()
        val manager = LinearLayoutManager(activity!!)
        // Loads the next page of transaction history when the list is scrolled to its end
        val scrollListener = object : EndlessRecyclerViewScrollListener(manager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                // A page is requested only once the cache holds at least 100 entries. The offset
                // is the current cache size, so 200 cached entries ask for entries 200 to 299. The
                // list shows them only after the cache emits on getOnTransactionHistory and
                // onHistory runs.
                if (RXCache.transactionHistory.size >= 100) {
                    val disposable = App.api.getTransactionHistory(limit = 100, offset = RXCache.transactionHistory.size)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            RXCache.handleTransactionHistorySnapshot(it!!)
                        },
                            Timber::e)
                    compositeDisposable.add(disposable)
                }
            }
        }
        recycler.layoutManager = manager
        scrollListener.also { recycler.addOnScrollListener(it) }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set here rather than in onCreateView because the adapter must already exist.
        adapter.onHashClick = { currencyCode, hash ->
            AnalyticsManager.sendEvent(AnalyticsManager.Event.AccountPaymentHistoryHashClicked)
            onHashClick(currencyCode, hash)
        }
    }

    /**
     * Subclasses override this to react to row taps; the default listener does nothing.
     */
    open fun onItemClick(): View.OnClickListener {
        return View.OnClickListener { }
    }

    override fun onResume() {
        super.onResume()
        // Re-subscribed on every resume because onPause clears the container. Each emission
        // rebuilds the list through onHistory.
        compositeDisposable.add(
            RXCache.getOnTransactionHistory()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { onHistory() }
        )
    }

    override fun onPause() {
        super.onPause()
        compositeDisposable.clear()
    }

    /**
     * Subclasses override this to show a different slice of RXCache history.
     */
    open fun getRecyclerData(): List<CurrencyTransactionHistory> {
        return RXCache.getDepositHistory()
    }

    open fun onHashClick(currencyCode: String, hash: String) {
        // The currency code is uppercased before the map lookup. A missing map, a missing key or
        // an empty prefix all fall through to the toast below.
        getCurrencyTransitionsSites()?.get(currencyCode.uppercase(Locale.getDefault()))?.let {
            if (it.isNotEmpty()) {
                val finalUrl = "$it$hash"
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(finalUrl)
                startActivity(intent)
                return
            }
        }
        Toast.makeText(context, getString(R.string.cannot_upload), Toast.LENGTH_LONG)
            .show()
    }

    /**
     * The text filter in filterData reads HistoryFragment.filterText, not the searchText stored
     * here.
     */
    override fun applyFilter(filterData: FilterData, searchText: String) {
        this.filterData = filterData
        this.searchText = searchText
        val array = filterData(filterData)
        adapter.data.clear()
        adapter.data.addAll(array)
        adapter.notifyDataSetChanged()
        recycler.visibility = if (adapter.data.isNotEmpty()) View.VISIBLE else View.GONE
        noHistoryText.visibility = if (adapter.data.isNotEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Reloads the snapshot first, unlike applyFilter, then applies the stored date filter.
     */
    private fun onHistory() {
        data = getRecyclerData()
        val array = filterData(filterData)
        adapter.data.clear()
        adapter.data.addAll(array)
        adapter.notifyDataSetChanged()
        recycler.visibility = if (adapter.data.isNotEmpty()) View.VISIBLE else View.GONE
        noHistoryText.visibility = if (adapter.data.isNotEmpty()) View.GONE else View.VISIBLE
    }

    private fun filterData(filterData: FilterData): List<CurrencyTransactionHistory> {
        val startDate: Date
        val endDate: Date
        // A date value of 0 means no date filter. The two Date() fallbacks are then never
        // compared, because the when below returns true first.
        if (filterData.date != 0) {
            startDate = Formatter.getDateFormatSrc().parse(startDateFormat.format(filterData.startDate))
            endDate = Formatter.getDateFormatSrc().parse(endDateFormat.format(filterData.endDate))
        } else {
            startDate = Date()
            endDate = Date()
        }
        return data
            .filter {
                return@filter when {
                    filterData.date == 0 -> true
                    filterData.date != 0 -> {
                        try {
                            val dateBalance = it.createdAt
                            // Both bounds are exclusive, so an entry stamped exactly at the end
                            // bound is dropped.
                            dateBalance > startDate && dateBalance < endDate
                        } catch (e: Exception) {
                            false
                        }
                    }
                    else -> false
                }
            }
            .filter { balance -> Formatter.splitPattern.split(getSearchText(), 0).all { balance.currencyName.contains(it, true) } }
            .let { return it }
    }

    /**
     * Requires the parent to be a HistoryFragment; any other host throws ClassCastException.
     */
    private fun getSearchText(): String {
        val fragment = parentFragment
        return (fragment as HistoryFragment).filterText
    }

    companion object {
        /**
         * Shared by all instances. Null means the map is not loaded yet or the last load failed.
         */
        private var currencyTransitionsSites: HashMap<String, String>? = null

        // Lazily loads the currency code -> explorer URL prefix map from assets
        fun getCurrencyTransitionsSites(): HashMap<String, String>? {
            val map = HashMap<String, String>()
            // A failed read or parse stores null, so the next call tries the asset again.
            if (currencyTransitionsSites == null) {
                currencyTransitionsSites = try {
                    val inputStream = App.instance.assets.open("currencyTransactionsSites")
                    val buffer = ByteArray(inputStream.available())
                    inputStream.read(buffer)
                    inputStream.close()
                    val json = String(buffer, Charsets.UTF_8)
                    val gson = Gson()
                    // Only the runtime class of map is used here, so Gson builds a new HashMap
                    // from the JSON object.
                    gson.fromJson(json, map.javaClass)
                } catch (e: Exception) {
                    null
                }
            }
            return currencyTransitionsSites
        }
    }
}
