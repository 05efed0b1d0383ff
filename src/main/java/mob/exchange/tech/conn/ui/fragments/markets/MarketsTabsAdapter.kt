/*
 * Supplies a two-page pager of market lists, titled spot and futures. Both pages are built with
 * the same keyboard, search and target settings, and they differ only in the last flag passed to
 * MarketsFragment.getInstance. The adapter also forwards its host's visibility and network changes
 * to any of its pages that is resumed.
 */
package mob.exchange.tech.conn.ui.fragments.markets

import android.content.Context
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.network.sockets.datasource.NetworkListener
import mob.exchange.tech.conn.navigation.listeners.VisibilityListener

/**
 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT keeps only the displayed page resumed, so the isResumed
 * checks below reach just that page.
 */
class MarketsTabsAdapter(val context: Context, fm: FragmentManager, keyboardIsVisible: Boolean = false,
                         searchIconIsVisible: Boolean = false, searchText: String = "",
                         goTo: MarketsRouter.TargetScreen = MarketsRouter.TargetScreen.SymbolDetail) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT), VisibilityListener, NetworkListener {

    private val fragments = ArrayList<Fragment>()
    private var titles = ArrayList<String>()

    init {
        // Title index must match page index, so index 0 is spot with the false flag and index 1 is
        // futures with the true flag.
        recreateTitles()
        fragments.add(MarketsFragment.getInstance(keyboardIsVisible, searchIconIsVisible, goTo, searchText, false))
        fragments.add(MarketsFragment.getInstance(keyboardIsVisible, searchIconIsVisible, goTo, searchText, true))
    }

    /**
     * This appends rather than replaces, and getPageTitle reads titles by the same positions as
     * the pages.
     */
    fun recreateTitles() {
        titles.add(context.getString(R.string.spot))
        titles.add(context.getString(R.string.futures))
    }

    override fun getCount() = fragments.size
    override fun getItem(position: Int) = fragments[position]

    // Pages that the FragmentManager restores skip getItem, so the one shown is kept here.
    override fun instantiateItem(container: ViewGroup, position: Int): Any =
        super.instantiateItem(container, position).also { fragments[position] = it as Fragment }

    override fun getPageTitle(position: Int) = titles[position]!!

    override fun onVisibilityChanged(visible: Boolean) {
        fragments.forEach { if (it.isResumed) (it as? VisibilityListener)?.onVisibilityChanged(visible) }
    }

    override fun onNetworkChanged(connected: Boolean) {
        fragments.forEach { if (it.isResumed) (it as? NetworkListener)?.onNetworkChanged(connected) }
    }
}
