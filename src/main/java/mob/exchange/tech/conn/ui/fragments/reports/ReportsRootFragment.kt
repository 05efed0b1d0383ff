package mob.exchange.tech.conn.ui.fragments.reports

import mob.exchange.tech.conn.navigation.NavigationFragment
import mob.exchange.tech.conn.navigation.flow.FlowTag
import mob.exchange.tech.conn.ui.fragments.BaseRootFragmentNavigation

/**
 * Root of the ORDERS flow; the stack starts at the reports tabs.
 */
class ReportsRootFragment : BaseRootFragmentNavigation() {
    /**
     * Created without arguments: no preset search, SPOT trades, and the first tab.
     */
    override fun getFirstFragment(): NavigationFragment = ReportsFragment()

    override fun getFlowTag(): FlowTag = FlowTag.ORDERS
}
