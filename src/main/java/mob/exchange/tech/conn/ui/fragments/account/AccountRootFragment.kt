/*
 * Root of the account navigation flow: it opens AccountFragment as the first screen and tags the
 * flow as ACCOUNT.
 */
package mob.exchange.tech.conn.ui.fragments.account

import mob.exchange.tech.conn.navigation.NavigationFragment
import mob.exchange.tech.conn.navigation.flow.FlowTag
import mob.exchange.tech.conn.ui.fragments.BaseRootFragmentNavigation

class AccountRootFragment : BaseRootFragmentNavigation() {
    override fun getFirstFragment(): NavigationFragment = AccountFragment()

    override fun getFlowTag(): FlowTag = FlowTag.ACCOUNT
}
