/*
 * Hosts the exchange screen as a tab pager for one symbol, with spot, margin and futures pages
 * supplied by TradesAdapter. getInstance packs the symbol, side and target tab into the arguments
 * bundle and sets the shared isCurrentTabMargin flag. The fragment reads those arguments lazily,
 * and the adapter is built from them on first use. Visibility changes go to the adapter and also
 * start or stop public socket subscriptions for both the plain and perpetual forms of the symbol.
 * Selecting a page updates isCurrentTabMargin and sends an analytics event.
 */
package mob.exchange.tech.conn.ui.fragments.trades

import android.os.Bundle
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.network.sockets.datasource.public_.PublicSubscriptionManager
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.markets.MarketsRouter
import mob.exchange.tech.conn.ui.views.NonSwipeableViewPager
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.Formatter

class TradesFragment : BaseFragmentNavigation(R.layout.fragment_trades) {

    companion object {
        /**
         * This flag is shared by every instance and can be written only inside this class.
         * getInstance sets it from isMargin, and page selection later sets it true only when page
         * 1 is selected.
         */
        var isCurrentTabMargin = false
            private set

        private const val GO_TO = "goTo"
        private const val BUY_OPERATION_KEY = "buyOperationKey"

        /**
         * The goTo default checks the symbol first, so a perpetual symbol picks futures even when
         * isMargin is true. Otherwise isMargin picks margin, and spot is the fallback. For
         * example, isMargin=true with a perp symbol opens tab 2 but still sets isCurrentTabMargin
         * to true.
         */
        fun getInstance(
            symbolId: String,
            isBuy: Boolean = true,
            isMargin: Boolean = false,
            goTo: MarketsRouter.TargetScreen =
                if (Formatter.isPerp(symbolId)) MarketsRouter.TargetScreen.ExchangeFutures
                else if (isMargin) MarketsRouter.TargetScreen.ExchangeMargin
                else MarketsRouter.TargetScreen.ExchangeSpot
        ): TradesFragment {
            return TradesFragment().apply {
                arguments = Bundle().apply {
                    putString("symbol", symbolId)
                    putParcelable(GO_TO, goTo)
                    putBoolean(BUY_OPERATION_KEY, isBuy)
                }
                // Inside apply this writes the companion's flag, so it changes when the fragment
                // is created, not when the tab is shown.
                isCurrentTabMargin = isMargin
            }
        }
    }

    /**
     * Falls back to "BTCUSDT" when there are no arguments or no symbol key, as when
     * TradesRootFragment creates this fragment with the no-arg constructor.
     */
    private val symbolId by lazy { arguments?.getString("symbol") ?: "BTCUSDT" }
    private val isBuyOperation by lazy { arguments?.getBoolean(BUY_OPERATION_KEY, true) ?: true }

    /**
     * Lazy, so requireContext and childFragmentManager are first used by whichever runs first,
     * onVisibilityChanged or onViewCreated. That call must come after the fragment is attached.
     */
    private val adapter by lazy { TradesAdapter(requireContext(), childFragmentManager, symbolId, isBuyOperation) }

    /**
     * The adapter is told first. Then orderbook, trades and ticker are each subscribed on show and
     * unsubscribed on hide, twice: once with the perp marker removed and once with it added, so
     * both forms of the symbol receive data whichever form symbolId holds.
     */
    override fun onVisibilityChanged(visible: Boolean) {
        super.onVisibilityChanged(visible)
        adapter.onVisibilityChanged(visible)
        if (visible) {
            PublicSubscriptionManager.subscribeOrderbook(Formatter.removePerp(symbolId))
            PublicSubscriptionManager.subscribeTrades(Formatter.removePerp(symbolId))
            PublicSubscriptionManager.subscribeTicker(Formatter.removePerp(symbolId))

            PublicSubscriptionManager.subscribeOrderbook(Formatter.addPerp(symbolId))
            PublicSubscriptionManager.subscribeTrades(Formatter.addPerp(symbolId))
            PublicSubscriptionManager.subscribeTicker(Formatter.addPerp(symbolId))
        } else {
            PublicSubscriptionManager.unsubscribeOrderbook(Formatter.removePerp(symbolId))
            PublicSubscriptionManager.unsubscribeTrades(Formatter.removePerp(symbolId))
            PublicSubscriptionManager.unsubscribeTicker(Formatter.removePerp(symbolId))

            PublicSubscriptionManager.unsubscribeOrderbook(Formatter.addPerp(symbolId))
            PublicSubscriptionManager.unsubscribeTrades(Formatter.addPerp(symbolId))
            PublicSubscriptionManager.unsubscribeTicker(Formatter.addPerp(symbolId))
        }
    }

    override fun onNetworkChanged(connected: Boolean) {
        super.onNetworkChanged(connected)
        adapter.onNetworkChanged(connected)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        this.setBottomNavigationVisibility(true)
        // Titles are rebuilt before the adapter is attached so that the TabLayout linked below
        // reads current titles.
        adapter.recreateTitles()
        requireView().findViewById<NonSwipeableViewPager>(R.id.vpExchange).adapter = adapter
        requireView().findViewById<NonSwipeableViewPager>(R.id.vpExchange).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // Only position 1 counts as margin, so spot (0) and futures (2) both clear the
                // flag. Futures sends no analytics event.
                isCurrentTabMargin = position == 1
                when (position) {
                    0 -> AnalyticsManager.sendEvent(AnalyticsManager.Event.ExchangeMainExchange)
                    1 -> AnalyticsManager.sendEvent(AnalyticsManager.Event.ExchangeMainMargin)
                }
            }
        })
        // This must follow setting the pager adapter, because the tabs are built from that
        // adapter's pages and titles.
        requireView().findViewById<TabLayout>(R.id.tabLayoutExchange).setupWithViewPager(requireView().findViewById(R.id.vpExchange))
        // Tabs are ordered spot, margin, futures
        requireView().findViewById<NonSwipeableViewPager>(R.id.vpExchange).currentItem = when (arguments?.getParcelable<MarketsRouter.TargetScreen>(GO_TO)) {
            // A missing GO_TO argument gives null, which falls to the else branch and opens spot.
            MarketsRouter.TargetScreen.ExchangeSpot -> 0
            MarketsRouter.TargetScreen.ExchangeMargin -> 1
            MarketsRouter.TargetScreen.ExchangeFutures -> 2
            else -> 0
        }
    }
}
