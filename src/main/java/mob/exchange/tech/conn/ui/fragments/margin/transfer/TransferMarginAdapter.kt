/*
 * Feeds the add margin and retrieve margin tabs to a view pager. Each page is a
 * TransferMarginTabFragment built from its position, the symbol and the account type.
 */
package mob.exchange.tech.conn.ui.fragments.margin.transfer

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import mob.exchange.tech.conn.R

class TransferMarginAdapter(
    context: Context,
    fm: FragmentManager,
    private val symbol: String,
    private val type: MarginAccountType
) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val tabTitles = arrayOf(
        context.getString(R.string.add_margin),
        context.getString(R.string.retrieve_margin)
    )

    override fun getItem(position: Int): Fragment =
        TransferMarginTabFragment.newInstance(position, symbol, type)

    override fun getPageTitle(position: Int): CharSequence = tabTitles[position]

    /**
     * Must stay equal to the size of tabTitles, because getPageTitle indexes that array directly.
     */
    override fun getCount(): Int = 2
}
