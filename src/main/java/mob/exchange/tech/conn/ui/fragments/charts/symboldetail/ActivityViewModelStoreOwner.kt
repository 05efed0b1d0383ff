/*
 * Supplies the fragment's host activity as a ViewModelStoreOwner; only call it while the fragment
 * is attached.
 */
package mob.exchange.tech.conn.ui.fragments.charts.symboldetail

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStoreOwner

class ActivityViewModelStoreOwner(private val fragment: Fragment) : () -> ViewModelStoreOwner {
    override fun invoke(): ViewModelStoreOwner {
        return (fragment.activity as ViewModelStoreOwner)
    }
}
