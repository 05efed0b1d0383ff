package mob.exchange.tech.conn.jobs

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import mob.exchange.tech.conn.AppTest
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.domain.common.markets.marketsTabs
import mob.exchange.tech.conn.data.storage.hawk.Settings
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.home.HomeWrapperFragment
import mob.exchange.tech.conn.ui.fragments.home.view.HomeFragment
import mob.exchange.tech.conn.ui.fragments.home.view.tabs.HomeTab
import mob.exchange.tech.conn.ui.fragments.markets.MarketWrapperFragment
import mob.exchange.tech.conn.ui.fragments.markets.MarketsFragment
import mob.exchange.tech.conn.ui.fragments.markets.adapter.MarketSymbolsAdapter
import mob.exchange.tech.conn.ui.fragments.markets.tab.MarketsTabAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "w411dp-h891dp")
class MarketsJobTest : AppTest() {

    /** Base currency names of the list's rows, top to bottom (each row bound as the list binds it, whatever the screen's height). */
    private fun names(rv: RecyclerView): List<String> {
        val adapter = rv.adapter as MarketSymbolsAdapter
        // A fresh holder is bound for every position, so rows off screen count too and the result
        // does not depend on how many children are laid out.
        return (0 until adapter.itemCount).map { i ->
            adapter.createViewHolder(rv, 0).also { adapter.bindViewHolder(it, i) }.itemView.findViewById<TextView>(R.id.markets_curr).text.toString()
        }
    }

    /** Opens the markets tab's spot USDT list as a user does; gives the markets screen and the list once the server's pairs are in. */
    private fun openUsdtList(): Pair<View, RecyclerView> {
        // First start can be slow; the bottom bar showing means the app is past its opening
        // screens.
        waitUntil(60) { view<View>(R.id.bottom_nav)?.visibility == View.VISIBLE }
        tap(view(R.id.markets_menu_item)!!)
        waitUntil { Navigation.getCurrentFragment() is MarketWrapperFragment }
        val wrapper = Navigation.getCurrentFragment() as MarketWrapperFragment
        wrapper.requireView().findViewById<ViewPager>(R.id.vpExchange).currentItem = 0 // spot
        waitUntil { wrapper.childFragmentManager.fragments.any { it is MarketsFragment && it.isResumed } }
        val markets = wrapper.childFragmentManager.fragments.first { it is MarketsFragment && it.isResumed }.requireView()
        val pager = markets.findViewById<ViewPager>(R.id.vp_markets)
        // The USDT tab is found by name, so its position in marketsTabs can change.
        val usdt = marketsTabs.indexOfFirst { it.visibleName == "USDT" }
        pager.currentItem = usdt
        val rv = (pager.adapter as MarketsTabAdapter).fragments[usdt].requireView().findViewById<RecyclerView>(R.id.rv_markets_tab)
        // Compared as a set because no sort has been chosen yet.
        waitUntil(30) { names(rv).toSet() == setOf("BTC", "ETH", "XRP", "DOGE") }
        return markets to rv
    }

    @Test
    fun `markets lists the USDT pairs, sorts by price, search narrows, a search matching nothing shows the empty result`() {
        val (markets, rv) = openUsdtList()
        // A row's second price is in USDT, the currency prices are estimated in.
        waitUntil { rv.childCount > 0 }
        assertTrue(rv.getChildAt(0).findViewById<TextView>(R.id.markets_last_price_usd).text.endsWith(" USDT"))

        // Sort by last price: the first click sorts descending, the second ascending.
        tap(markets.findViewById(R.id.container_price))
        waitUntil { names(rv) == listOf("BTC", "ETH", "XRP", "DOGE") }
        tap(markets.findViewById(R.id.container_price))
        waitUntil { names(rv) == listOf("DOGE", "XRP", "ETH", "BTC") }

        val search = markets.findViewById<EditText>(R.id.et_search)
        // Lower-case "xr" finds XRP, so the search ignores case.
        search.setText("xr")
        waitUntil { names(rv) == listOf("XRP") }
        // Mistake: a search that matches no pair leaves the list empty.
        search.setText("nosuchcoin")
        // An empty result keeps the list visible with no rows; it is not swapped out.
        waitUntil { rv.adapter!!.itemCount == 0 && rv.childCount == 0 && rv.visibility == View.VISIBLE }
        tap(markets.findViewById(R.id.btn_clear_text))
        // Clearing the search brings all four pairs back.
        waitUntil { names(rv).size == 4 }
        assertEquals(4, rv.adapter!!.itemCount)
    }

    /** Home tab → spot → the favourites tab, tapped as a user does; gives the tab's page. */
    private fun openHomeFavs(): View {
        tap(view(R.id.home_menu_item)!!)
        waitUntil { Navigation.getCurrentFragment() is HomeWrapperFragment }
        val wrapper = Navigation.getCurrentFragment() as HomeWrapperFragment
        wrapper.requireView().findViewById<ViewPager>(R.id.vpExchange).currentItem = 0 // spot
        waitUntil { wrapper.childFragmentManager.fragments.any { it is HomeFragment && it.isResumed } }
        val home = wrapper.childFragmentManager.fragments.first { it is HomeFragment && it.isResumed }.requireView()
        // The tab index comes from HomeTab's ordinal, so the tab order has to follow that enum.
        tap(home.findViewById<TabLayout>(R.id.tl_home_main).getTabAt(HomeTab.FAVS.ordinal)!!.view)
        val pager = home.findViewById<ViewPager>(R.id.vp_home_main)
        waitUntil { pager.currentItem == HomeTab.FAVS.ordinal }
        return (pager.adapter as HomeFragment.HomePagerAdapter).fragments[HomeTab.FAVS.ordinal]!!.requireView()
    }

    @Test
    fun `a pair added to the favourites shows in the home favourites tab`() {
        // With nothing starred, home's favourites tab leads to the markets.
        waitUntil(60) { view<View>(R.id.bottom_nav)?.visibility == View.VISIBLE }
        val empty = openHomeFavs()
        waitUntil { empty.findViewById<View>(R.id.layout_find_pair).isShown }
        tap(empty.findViewById(R.id.btn_to_markets))
        waitUntil { Navigation.getCurrentFragment() is MarketWrapperFragment }

        val (markets, rv) = openUsdtList()
        markets.findViewById<EditText>(R.id.et_search).setText("btc")
        // Exactly one child, so getChildAt(0) is the BTC row.
        waitUntil { names(rv) == listOf("BTC") && rv.childCount == 1 }
        tap(rv.getChildAt(0).findViewById(R.id.btn_add_to_favorite))
        // The favourite is stored under the pair's full symbol.
        waitUntil { Settings.isFavorite("BTCUSDT") }

        val favs = openHomeFavs()
        // Home names a pair in full.
        waitUntil { names(favs.findViewById(R.id.rv_home_tab)) == listOf("BTC / USDT") && !favs.findViewById<View>(R.id.layout_find_pair).isShown }
    }
}
