/*
 * Supplies the two bottom pages of the symbol detail screen, an order book and a times-and-sales
 * list, to a FragmentPagerAdapter for one symbol. Both pages are built once up front, and the list
 * is kept pointing at the instances the pager really shows, so code that walks the list reaches
 * the live pages.
 */
package mob.exchange.tech.conn.ui.fragments.charts.symboldetail

import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.ui.App
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.charts.orderbook.DetailOrderbook
import mob.exchange.tech.conn.ui.fragments.charts.time_and_sales.DetailMarketTrades

class MarketsSymbolDetailAdapter(fm: FragmentManager, private val symbol: String) : FragmentPagerAdapter(fm) {

    /**
     * Built eagerly. SymbolDetailFragmentPortrait walks this list to pause and resume both pages
     * around the indicators dialog.
     */
    val fragments = arrayListOf<BaseFragmentNavigation>(DetailOrderbook.newInstance(symbol), DetailMarketTrades.newInstance(symbol))

    override fun getItem(position: Int): BaseFragmentNavigation {
        return fragments[position]
    }

    // Pages that the FragmentManager restores skip getItem, so the one shown is kept here.
    override fun instantiateItem(container: ViewGroup, position: Int): Any =
        super.instantiateItem(container, position).also { fragments[position] = it as BaseFragmentNavigation }

    override fun getPageTitle(position: Int): CharSequence? {
        // Any position other than 0 gets the times-and-sales title. The three spaces on each side
        // match the padding that setupIndicatorWeightByHack puts on the tabs.
        return "   ${App.instance.getString(if (position == 0) R.string.order_book else R.string.times_amp_sales)}   "
    }

    override fun getCount(): Int {
        return 2
    }
}
