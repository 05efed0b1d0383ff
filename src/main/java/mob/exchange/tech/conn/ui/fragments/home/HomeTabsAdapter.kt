/*
 * Provides a two-page pager of HomeFragment instances, with matching titles. It passes visibility
 * and network changes on to whichever pages are resumed. Titles and fragments are built in the
 * same order, so index 0 is spot in both lists.
 */
package mob.exchange.tech.conn.ui.fragments.home

import android.content.Context
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.network.sockets.datasource.NetworkListener
import mob.exchange.tech.conn.navigation.listeners.VisibilityListener
import mob.exchange.tech.conn.ui.fragments.home.view.HomeFragment

class HomeTabsAdapter(
        val context: Context, fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT),
        VisibilityListener ,
        NetworkListener{

    /**
     * Index 0 holds getInstance(false) and index 1 holds getInstance(true). getCount reports this
     * list's size.
     */
    private val fragments = ArrayList<Fragment>()
    private var titles = ArrayList<String>()
    init {
        recreateTitles()
        fragments.add(HomeFragment.getInstance(false))
        fragments.add(HomeFragment.getInstance(true))
    }
    /**
     * Appends to titles instead of replacing them. getPageTitle reads this list by page index.
     */
    fun recreateTitles() {
        titles.add( context.getString(R.string.spot))
        titles.add(context.getString(R.string.futures))
    }
    override fun getCount()= fragments.size

    override fun getItem(position: Int)=fragments[position]

    // Pages that the FragmentManager restores skip getItem, so the one shown is kept here.
    override fun instantiateItem(container: ViewGroup, position: Int): Any =
        super.instantiateItem(container, position).also { fragments[position] = it as Fragment }

    override fun getPageTitle(position: Int): CharSequence = titles[position]

    /**
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, normally only the current page is resumed, so
     * usually only that page gets the call.
     */
    override fun onVisibilityChanged(visible: Boolean) {
        for(fragment in fragments) {
            (if(fragment.isResumed && fragment is VisibilityListener) {
                fragment
            } else null)?.onVisibilityChanged(visible)
        }
    }

    /**
     * Uses the same resumed-and-implements filter as onVisibilityChanged.
     */
    override fun onNetworkChanged(connected: Boolean) {
        for(fragment in fragments){
            (if(fragment.isResumed && fragment is NetworkListener){
                fragment
            } else null)?.onNetworkChanged(connected)
        }
    }


}
