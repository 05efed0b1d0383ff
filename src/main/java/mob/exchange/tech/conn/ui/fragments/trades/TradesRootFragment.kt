/*
 * Root container for the exchange flow, starting from a TradesFragment built without arguments, so
 * it shows the default symbol on the spot tab. Whenever the root becomes hidden, it closes the
 * soft keyboard.
 */
package mob.exchange.tech.conn.ui.fragments.trades

import android.content.Context.INPUT_METHOD_SERVICE
import android.view.inputmethod.InputMethodManager
import mob.exchange.tech.conn.navigation.NavigationFragment
import mob.exchange.tech.conn.navigation.flow.FlowTag
import mob.exchange.tech.conn.ui.fragments.BaseRootFragmentNavigation

class TradesRootFragment : BaseRootFragmentNavigation() {
    override fun getFlowTag() = FlowTag.EXCHANGE
    override fun getFirstFragment(): NavigationFragment = TradesFragment()

    override fun onVisibilityChanged(visible: Boolean) {
        super.onVisibilityChanged(visible)
        if (!visible) {
            // The as? cast and view?.let skip hiding the keyboard when there is no activity or
            // view.
            val imm = activity?.getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
            view?.let { imm?.hideSoftInputFromWindow(it.windowToken, 0) }
        }
    }
}
