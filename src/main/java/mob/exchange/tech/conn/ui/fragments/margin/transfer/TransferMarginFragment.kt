/*
 * Screen for moving margin for one trading symbol, with one tab for each direction. The symbol
 * comes from the arguments. It decides the account type passed to the tabs and which selection
 * list opens when the pair label is tapped. While the screen is visible it holds ticker
 * subscriptions for both the addPerp and removePerp forms of the symbol, and it drops them when
 * the screen is hidden.
 */
package mob.exchange.tech.conn.ui.fragments.margin.transfer

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.google.android.material.tabs.TabLayout

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.network.sockets.datasource.public_.PublicSubscriptionManager
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.margin.select_margin.SelectMarginFragment
import mob.exchange.tech.conn.ui.views.NonSwipeableViewPager
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.Formatter

class TransferMarginFragment : BaseFragmentNavigation(R.layout.fragment_transfer_margin) {

    companion object {
        private const val SYMBOL = "symbol"

        fun newInstance(symbol: String): TransferMarginFragment =
            TransferMarginFragment().apply {
                arguments = Bundle().apply {
                    putString(SYMBOL, symbol)
                }
            }
    }

    /**
     * Falls back to BTCUSDT when the arguments or the key are missing.
     */
    private val symbol: String by lazy { arguments?.getString(SYMBOL, "BTCUSDT") ?: "BTCUSDT" }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<AppCompatImageView>(R.id.btnBack).setOnClickListener {
            Navigation.goBack()
        }

        requireView().findViewById<TextView>(R.id.tvPairSymbol).setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.IsolatedMarginSearch)
            // Perpetual symbols open the futures margin list, and all others open the spot list.
            val type = if (Formatter.isPerp(symbol)) {
                SelectMarginFragment.Type.FuturesMargin
            } else {
                SelectMarginFragment.Type.SpotMargin
            }
            Navigation.goForward(SelectMarginFragment.newInstance(type))
        }

        // The same perpetual test picks Derivatives or Spot for the tab pages.
        val type = if (Formatter.isPerp(symbol)) MarginAccountType.Derivatives
        else MarginAccountType.Spot

        requireView().findViewById<NonSwipeableViewPager>(R.id.viewpager).adapter =
            TransferMarginAdapter(requireContext(), childFragmentManager, symbol, type)

        // Tab labels come from the adapter's getPageTitle.
        requireView().findViewById<TabLayout>(R.id.tabs)
            .setupWithViewPager(requireView().findViewById(R.id.viewpager))

        requireView().findViewById<TabLayout>(R.id.tabs).addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {

            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Position 0 is add and 1 is retrieve, in the adapter's order. A null tab sends no
                // event.
                when (tab?.position) {
                    0 -> AnalyticsManager.sendEvent(AnalyticsManager.Event.IsolatedMarginAddMargin)
                    1 -> AnalyticsManager.sendEvent(AnalyticsManager.Event.IsolatedMarginRetrieveMargin)
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }
        })
    }

    /**
     * Changes only the label. The symbol used for the tabs and subscriptions stays the argument
     * value, and requireView throws if no view exists.
     */
    fun setSymbol(baseCurrency: String, quoteCurrency: String) {
        requireView().findViewById<TextView>(R.id.tvPairSymbol).text =
            String.format("%s/%s", baseCurrency, quoteCurrency)
    }

    override fun onVisibilityChanged(visible: Boolean) {
        super.onVisibilityChanged(visible)
        if (visible) {
            // Both variants are subscribed. The hidden branch below must unsubscribe the same two
            // symbols to keep the calls balanced.
            PublicSubscriptionManager.subscribeTicker(Formatter.addPerp(symbol))
            PublicSubscriptionManager.subscribeTicker(Formatter.removePerp(symbol))
        } else {
            PublicSubscriptionManager.unsubscribeTicker(Formatter.addPerp(symbol))
            PublicSubscriptionManager.unsubscribeTicker(Formatter.removePerp(symbol))
        }
    }
}
