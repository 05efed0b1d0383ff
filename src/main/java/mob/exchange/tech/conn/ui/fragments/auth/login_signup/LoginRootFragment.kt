package mob.exchange.tech.conn.ui.fragments.auth.login_signup

import mob.exchange.tech.conn.navigation.NavigationFragment
import mob.exchange.tech.conn.navigation.flow.FlowTag
import mob.exchange.tech.conn.ui.fragments.BaseRootFragmentNavigation

/**
 * Root of the LOGIN flow; the stack starts at the login / sign-up tabs.
 */
class LoginRootFragment : BaseRootFragmentNavigation() {
    override fun getFirstFragment(): NavigationFragment = LoginRegFragment()

    override fun getFlowTag(): FlowTag = FlowTag.LOGIN
}
