/*
 * Returns the hosting activity as the ViewModelStoreOwner. It throws TypeCastException when the
 * fragment has no activity or the activity is not such an owner.
 */
package mob.exchange.tech.conn.ui.fragments.charts.symboldetail

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStoreOwner

class SymbolDetailFragmentPortraitViewModelOwner(
    private val fragment: Fragment
) : Function0<ViewModelStoreOwner> {
    override fun invoke(): ViewModelStoreOwner {
        return fragment.activity as? ViewModelStoreOwner
            ?: throw TypeCastException("null cannot be cast to non-null type android.arch.lifecycle.ViewModelStoreOwner")
    }
}
