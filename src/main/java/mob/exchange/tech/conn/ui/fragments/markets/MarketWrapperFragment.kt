/*
 * Hosts a tabbed market screen in which a ViewPager is filled by MarketsTabsAdapter and linked to
 * a TabLayout. getInstance packs the launch options into the arguments Bundle, and lazy properties
 * read them back on first use and pass them to the adapter. Network and visibility changes from
 * the base class hooks are forwarded to that same adapter.
 */
package mob.exchange.tech.conn.ui.fragments.markets

import android.os.Bundle
import android.view.View

import kotlinx.android.synthetic.main.fragment_trades.view.*

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation

class MarketWrapperFragment :
    BaseFragmentNavigation(R.layout.fragment_trades) {

    companion object {
        private const val KEYBOARD_EXTRA = "keyboardIsVisible"
        private const val SEARCH_ICON_EXTRA = "searchIconIsVisible"
        private const val SEARCH_TEXT_EXTRA = "searchText"
        private const val IS_FUTURES = "isFutures"
        private const val TARGET_SCREEN_EXTRA = "targetScreen"
        fun getInstance(
            keyboardIsVisible: Boolean = false,
            searchIconIsVisible: Boolean = false,
            goTo: MarketsRouter.TargetScreen = MarketsRouter.TargetScreen.SymbolDetail,
            searchText: String = "",
            isFutures: Boolean = false
        ): MarketWrapperFragment {
            val res = MarketWrapperFragment()
            val args = Bundle()
            args.putBoolean(KEYBOARD_EXTRA, keyboardIsVisible)
            args.putBoolean(IS_FUTURES, isFutures)
            args.putBoolean(SEARCH_ICON_EXTRA, searchIconIsVisible)
            args.putString(SEARCH_TEXT_EXTRA, searchText)
            args.putParcelable(TARGET_SCREEN_EXTRA, goTo)
            // The arguments are set before the fragment is attached, so every lazy read below
            // finds them.
            res.arguments = args
            return res
        }
    }

    private val keyboardIsVisible: Boolean by lazy {
        arguments?.getBoolean(KEYBOARD_EXTRA) ?: false
    }
    private val searchIconIsVisible: Boolean by lazy {
        // This falls back to true only when the fragment has no arguments Bundle.
        arguments?.getBoolean(SEARCH_ICON_EXTRA) ?: true
    }
    private val initSearchText: String by lazy {
        arguments?.getString(SEARCH_TEXT_EXTRA) ?: ""
    }
    private val isFutures: Boolean by lazy {
        arguments?.getBoolean(IS_FUTURES) ?: false
    }
    private val goTo: MarketsRouter.TargetScreen by lazy {
        // The value falls back to SymbolDetail when the arguments or the key are absent.
        arguments?.getParcelable(TARGET_SCREEN_EXTRA)
            ?: MarketsRouter.TargetScreen.SymbolDetail
    }
    /**
     * The adapter is built on first access, and requireContext throws unless the fragment is
     * attached. Because it is given childFragmentManager, the tab pages are nested inside this
     * fragment.
     */
    private val adapter by lazy {
        MarketsTabsAdapter(
            requireContext(),
            childFragmentManager,
            keyboardIsVisible,
            searchIconIsVisible,
            initSearchText,
            goTo
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setBottomNavigationVisibility(true)

        // Titles are rebuilt before the adapter is attached, because setupWithViewPager reads the
        // tab titles from the adapter.
        adapter.recreateTitles()
        this.view!!.vpExchange.adapter = adapter
        // Tab 0 is spot, tab 1 is futures
        this.view!!.vpExchange.currentItem = if (isFutures) 1 else 0
        this.view!!.tabLayoutExchange.setupWithViewPager(this.view!!.vpExchange)
    }

    override fun onNetworkChanged(connected: Boolean) {
        super.onNetworkChanged(connected)
        // This may be the first access that builds the adapter.
        adapter.onNetworkChanged(connected)
    }

    override fun onVisibilityChanged(visible: Boolean) {
        super.onVisibilityChanged(visible)
        adapter.onVisibilityChanged(visible)
    }
}
