/*
 * Shows one home tab's list of market symbols, using the tab and futures flag that getInstance
 * puts in the arguments. onViewCreated resolves the tab, fetches a Koin view model by qualifier,
 * and gives it the tab and flag. It then feeds that view model's symbol and favourite LiveData
 * into a MarketSymbolsAdapter. Tracking starts after setup and on resume, and stops on pause or
 * when the host reports the tab hidden. Row taps open symbol details, and favourite taps go to the
 * view model.
 */
package mob.exchange.tech.conn.ui.fragments.home.view.tabs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.isGone
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.fragment_home_tab.view.*
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.di.HomeTabViewModelTag
import mob.exchange.tech.conn.domain.models.MarketSymbol
import mob.exchange.tech.conn.domain.models.common.TAG
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.navigation.flow.FlowTag
import mob.exchange.tech.conn.navigation.listeners.VisibilityListener
import mob.exchange.tech.conn.ui.fragments.charts.symboldetail.SymbolDetailFragment
import mob.exchange.tech.conn.ui.fragments.home.viewmodel.HomeTabBaseViewModel
import mob.exchange.tech.conn.ui.fragments.markets.adapter.MarketSymbolsAdapter
import mob.exchange.tech.conn.ui.fragments.markets.adapter.clicklisteners.MarketSymbolsClickListener
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.visible
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.qualifier.named

class HomeTabFragment : Fragment(), VisibilityListener, MarketSymbolsClickListener {

    companion object {
        private const val HOME_TAB_KEY = "homeTabKey"
        private const val IS_FUTURES = "isFutures"

        /**
         * Stores the enum's name rather than the enum itself; onViewCreated turns it back into a
         * HomeTab with valueOf.
         */
        fun getInstance(homeTab: HomeTab, isFutures: Boolean): HomeTabFragment =
            HomeTabFragment().apply {
                arguments = bundleOf(
                    HOME_TAB_KEY to homeTab.name,
                    IS_FUTURES to isFutures,
                )
            }
    }

    private lateinit var homeTab: HomeTab
    /**
     * Null when the fragment has no arguments; onViewCreated then passes false to setFutures.
     */
    private val isFutures: Boolean? by lazy { arguments?.getBoolean(IS_FUTURES) }

    private lateinit var tabViewModel: HomeTabBaseViewModel
    private lateinit var symbolsAdapter: MarketSymbolsAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_home_tab, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // If the argument is missing, the tab falls back to the 24h volume tab.
        val homeTabKey = arguments?.getString(HOME_TAB_KEY) ?: HomeTab.VOL_24H.name
        homeTab = HomeTab.valueOf(homeTabKey)

        // The favourites tab uses its own FAVORITE-qualified view model binding, and every other
        // tab shares the BASE one.
        tabViewModel = if (homeTab == HomeTab.FAVS)
            getViewModel(named(HomeTabViewModelTag.FAVORITE.name))
        else
            getViewModel(named(HomeTabViewModelTag.BASE.name))

        tabViewModel.setTab(homeTab)
        tabViewModel.setFutures(isFutures ?: false)

        // Only the first component of each emitted pair is used, and a null list is skipped
        // without touching the UI.
        tabViewModel.symbols.observe(this) { (symbols, _) ->
            symbols ?: return@observe

            symbolsAdapter.setSymbols(symbols)

            // Reveal the list once loaded; favourites are shown even when empty
            if (requireView().rv_home_tab.isGone)
                // This runs only while the list is still hidden, so the spinner swap happens once.
                // Non-favourite tabs keep the spinner until a non-empty list arrives.
                if (homeTab == HomeTab.FAVS) {
                    requireView().rv_home_tab.visible()
                    requireView().pb_home_tab.gone()
                } else if (homeTab != HomeTab.FAVS && !symbols.isNullOrEmpty()) {
                    requireView().rv_home_tab.visible()
                    requireView().pb_home_tab.gone()
                }

            // When favourites are empty, the prompt to find a pair replaces the blank list, and it
            // is hidden again once any favourite exists.
            if (homeTab == HomeTab.FAVS) {
                if (symbols.isNullOrEmpty()) requireView().layout_find_pair.visible()
                else requireView().layout_find_pair.gone()
            }
        }

        tabViewModel.favorites.observe(this) {
            it ?: return@observe

            symbolsAdapter.setFavorites(it)
        }

        // The adapter is created after the observers are registered but before any of them can
        // fire, because LiveData delivers only once the fragment is started.
        symbolsAdapter = MarketSymbolsAdapter(this)
        requireView().rv_home_tab.apply {
            adapter = symbolsAdapter
            setHasFixedSize(true)
            addItemDecoration(
                DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL)
                    .apply {
                        ContextCompat.getDrawable(
                            requireContext(), R.drawable.divider
                        )?.let { drawable ->
                            setDrawable(drawable)
                        }
                    }
            )
            // With no item animator, each new list is drawn without change animations.
            itemAnimator = null
        }

        // The button switches the active navigation flow to markets.
        requireView().layout_find_pair.findViewById<LinearLayout>(R.id.btn_to_markets)
            .setOnClickListener { Navigation.setActiveFlow(FlowTag.MARKETS) }

        tabViewModel.startSymbolTracking()
    }

    /**
     * Paired with onPause, so tracking runs only while the fragment is resumed.
     */
    override fun onResume() {
        super.onResume()
        tabViewModel.startSymbolTracking()
    }

    override fun onPause() {
        super.onPause()
        tabViewModel.stopSymbolTracking()
    }

    override fun onSymbolClicked(symbol: MarketSymbol) {
        AnalyticsManager.sendEvent(
            AnalyticsManager.Event.MarketsMainItemClicked,
            symbol.id
        )
        // Passes the symbol id, and "HomeTabFragment" as the parent, then replaces this fragment
        // with the detail screen.
        SymbolDetailFragment().apply {
            arguments = bundleOf(
                TAG.SYMBOL.tag to symbol.id,
                TAG.PARENT.tag to "HomeTabFragment"
            )
        }.also { fragment -> Navigation.replaceMyself(fragment) }
    }

    override fun onFavoriteClicked(symbol: MarketSymbol) {
        tabViewModel.onFavoriteClicked(symbol.id)
    }

    /**
     * Tracking restarts only when the host reports the tab visible and the fragment itself is
     * visible; any other combination stops it.
     */
    override fun onVisibilityChanged(visible: Boolean) {
        if (visible && isVisible) tabViewModel.startSymbolTracking()
        else tabViewModel.stopSymbolTracking()
    }

}
