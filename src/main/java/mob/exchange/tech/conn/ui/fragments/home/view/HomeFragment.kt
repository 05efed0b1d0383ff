/*
 * Shows the home screen: a four-page pager of market tabs (top 24h volume, gainers, losers,
 * favourites) under a tab strip, plus a search field that opens the market search. The futures
 * flag from the arguments bundle reaches both the pager adapter, which builds each HomeTabFragment
 * with it, and the search navigation. The adapter keeps the tab fragments it creates so that
 * changes in this fragment's visibility reach every page that exists. Page changes are reported to
 * analytics under fixed English titles, whatever the UI language.
 */
package mob.exchange.tech.conn.ui.fragments.home.view

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.shedulers.ApiRightsStateScheduler
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.home.view.tabs.HomeTab
import mob.exchange.tech.conn.ui.fragments.home.view.tabs.HomeTabFragment
import mob.exchange.tech.conn.ui.fragments.markets.MarketWrapperFragment
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.Utils

class HomeFragment : BaseFragmentNavigation() {

    /**
     * English tab names used only as analytics labels, indexed by pager position (0 to 3), so a
     * page's label doesn't change with the device locale.
     */
    private val titlesEng by lazy {
        arrayOf(
            Utils.getStringByLocal(context, R.string.top_vol24, "en"),
            Utils.getStringByLocal(context, R.string.gainers, "en"),
            Utils.getStringByLocal(context, R.string.losers, "en"),
            "FAVS"
        )
    }

    /**
     * Requires the IS_FUTURES argument: if arguments are null, isFutures is null and the !! throws
     * on first use of the adapter; getInstance always sets it.
     */
    private val vpAdapter by lazy {
        HomePagerAdapter(requireContext(), childFragmentManager, isFutures!!)
    }

    /**
     * Null when the fragment has no arguments bundle.
     */
    private val isFutures by lazy {
        arguments?.getBoolean(IS_FUTURES)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setBottomNavigationVisibility(true)
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initViewPager()
        initSearchEditText()
    }

    override fun onVisibilityChanged(visible: Boolean) {
        super.onVisibilityChanged(visible)
        if (visible) {
            requireActivity().window.statusBarColor = resources.getColor(R.color.transparent)
            // Only tabs the adapter has already created get the call; slots still null are
            // skipped.
            for (fragment in vpAdapter.fragments) {
                fragment?.onVisibilityChanged(true)
            }
        } else {
            requireActivity().window.statusBarColor = resources.getColor(R.color.backgroundLight)
            for (fragment in vpAdapter.fragments) {
                fragment?.onVisibilityChanged(false)
            }
            // On hide, this fragment's observers are removed from the access-rights stream, so
            // nothing tied to it stays registered while it is hidden.
            ApiRightsStateScheduler
                .accessRightsObservable
                .removeObservers(this)
        }
    }

    private fun initSearchEditText() {
        val listener = View.OnClickListener {
            AnalyticsManager.sendEvent(
                AnalyticsManager.Event.SearchClickedAction,
                AnalyticsManager.Params.HOME.value
            )
            // A missing flag falls back to false (spot markets) here, unlike the adapter, which
            // requires it.
            Navigation.goForward(MarketWrapperFragment.getInstance(true, false, isFutures = isFutures ?: false))
        }
        // The text field and its surrounding layout share one listener, so a tap on either gives
        // the same analytics event and navigation.
        requireView().findViewById<TextView>(R.id.et_search_markets).setOnClickListener(listener)
        requireView().findViewById<LinearLayout>(R.id.layout_search).setOnClickListener(listener)
    }

    private fun initViewPager() {
        requireView().findViewById<ViewPager>(R.id.vp_home_main).adapter = vpAdapter
        // setupWithViewPager builds the tabs from the adapter's page titles, so the adapter must
        // be set first; the custom view and titles below then override those tabs.
        requireView().findViewById<TabLayout>(R.id.tl_home_main).setupWithViewPager(requireView().findViewById<ViewPager>(R.id.vp_home_main))

        // Tab 3 (favourites) shows an inflated custom view instead of text, which is why only tabs
        // 0 to 2 get titles below.
        requireView().findViewById<TabLayout>(R.id.tl_home_main).getTabAt(3)?.setCustomView(
            LayoutInflater.from(context).inflate(R.layout.layout_favorite_tab_home, null)
        )

        val titles = arrayOf(
            getString(R.string.top_vol24),
            getString(R.string.gainers),
            getString(R.string.losers),
            "FAVS")

        (0..2).forEach { index -> requireView().findViewById<TabLayout>(R.id.tl_home_main).getTabAt(index).apply {
            this?.text = titles[index]
        } }

        requireView().findViewById<ViewPager>(R.id.vp_home_main).addOnPageChangeListener(
            object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {

                }

                override fun onPageSelected(position: Int) {
                    // position is 0 to 3, matching the four entries of titlesEng.
                    AnalyticsManager.sendEvent(AnalyticsManager.Event.HomeMainTab, titlesEng[position])
                }

                override fun onPageScrollStateChanged(state: Int) {

                }

            }
        )
    }

    /**
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT resumes only the visible page; the other created pages
     * stay started, not resumed.
     */
    class HomePagerAdapter(context: Context, fm: FragmentManager, val isFutures: Boolean) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        private val titles: Array<String> = arrayOf(HomeTab.VOL_24H.getTitle(context), HomeTab.GAINERS.getTitle(context), HomeTab.LOSERS.getTitle(context), HomeTab.FAVS.getTitle(context))
        /**
         * One slot per page, filled lazily in instantiateItem, which also covers pages the
         * FragmentManager restores without calling getItem.
         */
        var fragments: Array<HomeTabFragment?> = arrayOfNulls(titles.size)

        override fun getItem(position: Int): Fragment {
            // Page order follows HomeTab's declaration order, so it must match the order of
            // titles; position 1 gives HomeTab.values()[1].
            val fragment = HomeTabFragment.getInstance(HomeTab.values()[position], isFutures)
            fragments[position] = fragment
            return fragment
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // When the FragmentManager restores a page, super returns the existing fragment
            // without calling getItem, so the slot is filled here.
            val item = super.instantiateItem(container, position)
            (item as? HomeTabFragment)?.let { fragments[position] = it }
            return item
        }

        override fun getPageTitle(position: Int): CharSequence? = getTitle(position)

        override fun getCount(): Int = titles.size

        private fun getTitle(position: Int): String = titles[position]
    }

    companion object {
        private const val IS_FUTURES = "isFutures"
        /**
         * The flag defaults to true, so a call with no argument opens the futures home.
         */
        fun getInstance(isFutures: Boolean = true): HomeFragment {
            val fragment = HomeFragment()
            val bundle = Bundle()
            bundle.putBoolean(IS_FUTURES, isFutures)
            fragment.arguments = bundle
            return fragment
        }
    }
}
