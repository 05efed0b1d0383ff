/*
 * Root of the MARKETS navigation flow, whose first screen is a MarketWrapperFragment opened with
 * isFutures set to true.
 */
package mob.exchange.tech.conn.ui.fragments.markets

import mob.exchange.tech.conn.navigation.NavigationFragment
import mob.exchange.tech.conn.navigation.flow.FlowTag
import mob.exchange.tech.conn.ui.fragments.BaseRootFragmentNavigation

class MarketsRootFragment : BaseRootFragmentNavigation() {
    override fun getFirstFragment(): NavigationFragment = MarketWrapperFragment.getInstance(isFutures = true)
    override fun getFlowTag(): FlowTag = FlowTag.MARKETS
}
