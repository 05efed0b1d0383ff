package mob.exchange.tech.conn.ui.fragments.markets.tab

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import mob.exchange.tech.conn.domain.common.markets.MarketTab

/**
 * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the selected tab reaches RESUMED, so off-screen
 * tabs stop at STARTED and get no onResume.
 */
class MarketsTabAdapter(fm: FragmentManager, tabs: List<MarketTab>) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    private val titles = ArrayList<MarketTab>(tabs)
    /**
     * Each page's fragment is built once here from a copy of the tabs, so titles and fragments
     * stay index-aligned.
     */
    var fragments = arrayListOf<MarketsTabFragment>(*titles.map { MarketsTabFragment.getInstance(it) }.toTypedArray())

    override fun getItem(position: Int): Fragment = fragments[position]

    // Pages that the FragmentManager restores skip getItem, so the one shown is kept here.
    override fun instantiateItem(container: ViewGroup, position: Int): Any =
        super.instantiateItem(container, position).also { fragments[position] = it as MarketsTabFragment }

    override fun getPageTitle(position: Int): CharSequence? = this.getTitle(position)

    override fun getCount(): Int = titles.size

    // Only the part of the visible name before the first underscore is shown
    private fun getTitle(position: Int): String = titles[position].visibleName.split("_")[0]
}
