package mob.exchange.tech.conn.ui.fragments.auth.login_signup

import mob.exchange.tech.conn.navigation.NavigationFragment
import mob.exchange.tech.conn.navigation.flow.FlowTag
import mob.exchange.tech.conn.ui.fragments.BaseRootFragmentNavigation

/**
 * Root of the LOGIN flow. It starts empty: each caller pushes its own screen (splash, login / sign-up tabs, PIN),
 * and back leaves nothing behind, so one back from the login screen returns to the previous tab.
 */
class LoginRootFragment : BaseRootFragmentNavigation() {
    /**
     * A null first screen leaves the flow empty until a caller pushes a screen.
     */
    override fun getFirstFragment(): NavigationFragment? = null

    /**
     * This lets back pop the only screen, which closes the flow.
     */
    override fun canRemoveFirstScreenOnGoBack() = true

    override fun getFlowTag(): FlowTag = FlowTag.LOGIN
}
