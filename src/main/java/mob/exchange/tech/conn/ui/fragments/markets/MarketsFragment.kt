/*
 * Shows market symbols split into tabs, with a search field and a sort control, and opens a target
 * screen when a symbol is tapped. getInstance packs the options into the arguments bundle, and
 * lazy properties read them back on first use. onViewCreated picks the spot or futures view model
 * and the tab list, presets the search text and starting tab from a cached symbol, and wires the
 * search and sort controls to the view model's filter, sort and updateMarkets. Symbol taps, sort
 * changes and tab switches each send an analytics event.
 */
package mob.exchange.tech.conn.ui.fragments.markets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import kotlinx.android.synthetic.main.fragment_markets.*
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.di.MarketTabsTag
import mob.exchange.tech.conn.di.MarketsViewModelTag
import mob.exchange.tech.conn.domain.common.markets.FavoriteTab
import mob.exchange.tech.conn.domain.common.markets.MarketTab
import mob.exchange.tech.conn.domain.models.MarketSymbol
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.markets.sort.Sort
import mob.exchange.tech.conn.ui.fragments.markets.sort.SortDirection
import mob.exchange.tech.conn.ui.fragments.markets.sort.SortEntity
import mob.exchange.tech.conn.ui.fragments.markets.sort.SortView
import mob.exchange.tech.conn.ui.fragments.markets.tab.MarketsTabAdapter
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.extensions.hideKeyboard
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.qualifier.named

class MarketsFragment : BaseFragmentNavigation(), SortView.MarketsSortListener, SymbolClickListener {

    companion object {
        private const val KEYBOARD_EXTRA = "keyboardIsVisible"
        private const val SEARCH_ICON_EXTRA = "searchIconIsVisible"
        const val IS_FUTURES = "isFutures"
        private const val SEARCH_TEXT_EXTRA = "searchText"

        private const val TARGET_SCREEN_EXTRA = "targetScreen"

        /**
         * isFutures has no default, so every caller must choose spot or futures; goTo is stored as
         * a Parcelable and read back by the goTo property.
         */
        fun getInstance(
                keyboardIsVisible: Boolean = false,
                searchIconIsVisible: Boolean = false,
                goTo: MarketsRouter.TargetScreen = MarketsRouter.TargetScreen.SymbolDetail,
                searchText: String = "",
                isFutures: Boolean
        ): MarketsFragment {
            return MarketsFragment().also {
                val bundle = Bundle()
                bundle.putBoolean(KEYBOARD_EXTRA, keyboardIsVisible)
                bundle.putBoolean(IS_FUTURES, isFutures)
                bundle.putBoolean(SEARCH_ICON_EXTRA, searchIconIsVisible)
                bundle.putString(SEARCH_TEXT_EXTRA, searchText)
                bundle.putParcelable(TARGET_SCREEN_EXTRA, goTo)
                it.arguments = bundle
            }
        }
    }

    /**
     * Assigned in onViewCreated before the page listener is attached, so PageChangeListener can
     * read it safely.
     */
    private lateinit var tabAdapter: MarketsTabAdapter

    private val marketsTabs: List<MarketTab> by inject(named(MarketTabsTag.SPOT.tag))
    private val marginMarketTabs: List<MarketTab> by inject(named(MarketTabsTag.MARGIN.tag))

    private val futuresMarketsTabs: List<MarketTab> by inject(named(MarketTabsTag.FUTURES.tag))

    lateinit var viewModel: MarketsViewModel

    private val marketsRouter = MarketsRouter()

    private val keyboardIsVisible by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        arguments?.getBoolean(KEYBOARD_EXTRA, false) ?: false
    }

    /**
     * Falls back to true only when the fragment has no arguments at all; getInstance always writes
     * this key.
     */
    private val searchIconIsVisible by lazy {
        arguments?.getBoolean(SEARCH_ICON_EXTRA) ?: true
    }

    private val isFutures by lazy {
        arguments?.getBoolean(IS_FUTURES, false) ?: false
    }
    private val initSearchText by lazy {
        arguments?.getString(SEARCH_TEXT_EXTRA, "") ?: ""
    }

    private val goTo by lazy {
        arguments?.getParcelable<MarketsRouter.TargetScreen>(TARGET_SCREEN_EXTRA)
                ?: MarketsRouter.TargetScreen.SymbolDetail
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_markets, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Futures screens use the FUTURESVM view model and all others use SPOTVM.
        val marketVmName = when {
            isFutures -> {
                MarketsViewModelTag.FUTURESVM.name
            }
            else -> {
                MarketsViewModelTag.SPOTVM.name
            }
        }

        // The view model is scoped to this fragment, not to the activity
        viewModel = getViewModel(named(marketVmName))

        // Applied before any updateMarkets call, so the first load already honours the margin-only
        // choice of the target screen.
        viewModel.setShowOnlyMarginTradingSymbols(goTo.showOnlyMarginTradingSymbols)

        setBottomNavigationVisibility(searchIconIsVisible)
        view_search.setSearchIconIsAvailable(searchIconIsVisible)
        view_search.setDoOnExit {
            Navigation.goBack()
        }
        if (keyboardIsVisible) {
            view_search.showKeyboard()
        }

        val filteredMarketTabs = getMarketTabs()
        val tabsBaseCurrencies = filteredMarketTabs.map { it.baseCurrencies }

        // Resolves the initial search text to a cached symbol, which decides the starting tab and
        // query below.
        val searchedSymbol = RXCache.getSymbol(symbolName = initSearchText)

        // With no match the second tab is shown and the search stays empty.
        var searchPosition = 1
        var query = ""

        // Picks the tab whose base currencies include the symbol's quote currency and searches for
        // the symbol's base currency; the last match wins. For example, if the quote is USD, the
        // base is BTC and tab 2 lists USD, the pager opens on tab 2 with the query BTC.
        tabsBaseCurrencies.forEachIndexed { index, strings ->
            strings.forEach {
                if (it == (searchedSymbol?.quoteCurrencyName ?: "")) {
                    searchPosition = index
                    query = searchedSymbol?.baseCurrencyName ?: ""
                }
            }
        }

        // Each edit replaces the filter and reloads the list.
        view_search.setOnTextChangedListener {
            viewModel.setFilter(it)
            viewModel.updateMarkets()
        }

        view_search.setText(query)

        // Seeds the sort control from the view model so the shown sort matches the one
        // updateMarkets uses.
        val saveSort = viewModel.sort.entity
        val saveDirection = viewModel.sort.direction

        view_sort.subscribeToSortChanged(this)
        view_sort.setSort(saveSort, saveDirection)

        // Uses the child fragment manager because the tab pages are nested inside this fragment.
        val fragmentManager = childFragmentManager
        val adapter = MarketsTabAdapter(fragmentManager, filteredMarketTabs)
        tabAdapter = adapter

        vp_markets.adapter = adapter
        vp_markets.currentItem = searchPosition
        vp_markets.addOnPageChangeListener(PageChangeListener())
        tl_markets.setupWithViewPager(vp_markets)

        // indexOf returns -1 when the list has no favourites tab, so the custom tab view is
        // skipped.
        val index = filteredMarketTabs.indexOf(FavoriteTab)
        if (index >= 0) {
            val favTab = LayoutInflater.from(context).inflate(R.layout.layout_favorite_tab_markets, null)
            tl_markets.getTabAt(index)?.customView = favTab
        }
        // Triggers the first load after the filter, sort and margin flag are all set.
        viewModel.updateMarkets()
    }

    private fun getMarketTabs(): List<MarketTab> {
        return when {
            // Futures takes precedence, so a futures screen shows the futures tabs even if the
            // target is ExchangeMargin.
            arguments?.getBoolean(IS_FUTURES) == true -> {
                futuresMarketsTabs
            }
            goTo == MarketsRouter.TargetScreen.ExchangeMargin -> {
                marginMarketTabs
            }
            else -> {
                marketsTabs
            }
        }
    }

    /**
     * Replaces the whole Sort in the view model and reloads with it.
     */
    override fun sortIsChanged(sortEntity: SortEntity, sortDirection: SortDirection) {
        AnalyticsManager.sendEvent(AnalyticsManager.Event.MarketsMainFilterClicked, sortEntity, sortDirection)
        viewModel.sort = Sort(sortEntity, sortDirection)
        viewModel.updateMarkets()
    }

    /**
     * Lets the view model know about visibility, and dismisses the keyboard when the screen is
     * hidden.
     */
    override fun onVisibilityChanged(visible: Boolean) {
        super.onVisibilityChanged(visible)
        viewModel.setViewIsVisible(visible)
        if (!visible) {
            hideKeyboard()
        }
    }

    override fun onSymbolClicked(symbol: MarketSymbol) {
        AnalyticsManager.sendEvent(AnalyticsManager.Event.MarketsMainItemClicked, symbol.id)
        // The router takes a list, so the single tapped symbol is wrapped in one.
        marketsRouter.goTo(goTo, arrayListOf(symbol))
    }

    inner class PageChangeListener : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {}
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        /**
         * Logs the title of the newly selected tab.
         */
        override fun onPageSelected(position: Int) {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.MarketsMainTab, tabAdapter.getPageTitle(position))
        }
    }
}
