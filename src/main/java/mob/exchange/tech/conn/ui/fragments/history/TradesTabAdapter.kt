/*
 * Keeps fragments and titles in two parallel lists, where index i of each list belongs to the same
 * tab.
 */
package mob.exchange.tech.conn.ui.fragments.history

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/** Pager of titled tabs; the owner fills it with addFragment and calls notifyDataSetChanged. */
class TradesTabAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_SET_USER_VISIBLE_HINT) {
    private val fragments = ArrayList<Fragment>()
    private val titles = ArrayList<String>()

    /**
     * Adding to both lists together keeps fragment and title indexes aligned.
     */
    fun addFragment(fragment: Fragment, title: String) {
        fragments.add(fragment)
        titles.add(title)
    }

    /**
     * Clearing the lists does not refresh the pager; the owner must call notifyDataSetChanged
     * afterwards.
     */
    fun clear() {
        fragments.clear()
        titles.clear()
    }

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size

    override fun getPageTitle(position: Int): CharSequence? = titles[position]
}
