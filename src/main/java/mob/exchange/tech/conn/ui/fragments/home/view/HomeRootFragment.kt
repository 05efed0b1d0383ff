/*
 * Serves as the root of the home navigation flow, starting it with HomeWrapperFragment and tagging
 * the flow as HOME for the navigation layer.
 */
package mob.exchange.tech.conn.ui.fragments.home.view

import mob.exchange.tech.conn.navigation.NavigationFragment
import mob.exchange.tech.conn.navigation.flow.FlowTag
import mob.exchange.tech.conn.ui.fragments.BaseRootFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.home.HomeWrapperFragment

class HomeRootFragment : BaseRootFragmentNavigation() {
    override fun getFirstFragment(): NavigationFragment = HomeWrapperFragment()

    override fun getFlowTag(): FlowTag = FlowTag.HOME
}
