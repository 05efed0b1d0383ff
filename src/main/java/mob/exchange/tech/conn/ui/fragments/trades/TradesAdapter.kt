/*
 * Pager adapter for three trading tabs: spot, margin and futures, created once in init. The spot
 * and margin pages get the symbol through Formatter.removePerp, and the futures page gets it
 * through Formatter.addPerp. Visibility and network changes are forwarded only to resumed pages
 * that implement the matching listener. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, that means the
 * current page.
 */
package mob.exchange.tech.conn.ui.fragments.trades

import android.content.Context
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.network.sockets.datasource.NetworkListener
import mob.exchange.tech.conn.navigation.listeners.VisibilityListener
import mob.exchange.tech.conn.ui.fragments.trades.exchange.ExchangeFragment
import mob.exchange.tech.conn.ui.fragments.trades.futures.FuturesExchangeFragment
import mob.exchange.tech.conn.ui.fragments.trades.margin.MarginExchangeFragment
import mob.exchange.tech.conn.utils.Formatter

class TradesAdapter(
	val context: Context,
	fm: FragmentManager,
	symbolId: String,
	isBuyOperation: Boolean
) : FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT), VisibilityListener, NetworkListener {

	/**
	 * Order is fixed as spot, margin, futures and must line up index by index with titles.
	 */
	private val fragments = ArrayList<Fragment>()
	private var titles = ArrayList<String>()

	/**
	 * Appends without clearing, in the same order init adds the fragments.
	 */
	fun recreateTitles() {
		titles.add(context.getString(R.string.spot))
		titles.add(context.getString(R.string.margin))
		titles.add(context.getString(R.string.futures))
	}

	override fun getCount(): Int = fragments.size

	override fun getItem(position: Int): Fragment = fragments[position]

	// Pages that the FragmentManager restores skip getItem, so the one shown is kept here.
	override fun instantiateItem(container: ViewGroup, position: Int): Any =
		super.instantiateItem(container, position).also { fragments[position] = it as Fragment }

	override fun getPageTitle(position: Int): CharSequence  = titles[position]

	override fun onVisibilityChanged(visible: Boolean) {
		// The isResumed check keeps pages that are off screen or not yet resumed from getting the
		// event.
		fragments.forEach {
			if (it.isResumed) {
				(it as? VisibilityListener)?.onVisibilityChanged(visible)
			}
		}
	}

	override fun onNetworkChanged(connected: Boolean) {
		fragments.forEach {
			if (it.isResumed) {
				(it as? NetworkListener)?.onNetworkChanged(connected)
			}
		}
	}

	/**
	 * Runs after the property initializers above, so both lists already exist when titles and
	 * fragments are filled.
	 */
	init {
		recreateTitles()
		fragments.add(ExchangeFragment.getInstance(Formatter.removePerp(symbolId), isBuyOperation))
		fragments.add(MarginExchangeFragment.newInstance(Formatter.removePerp(symbolId)))
		fragments.add(FuturesExchangeFragment.newInstance(Formatter.addPerp(symbolId)))
	}
}
