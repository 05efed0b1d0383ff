/*
 * Lazily invoked factory that returns the activity-shared SymbolDetailViewModel through Koin's
 * getSharedViewModel, passing on the given qualifier and parameters.
 */
package mob.exchange.tech.conn.ui.fragments.charts.symboldetail

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStoreOwner

import org.koin.androidx.viewmodel.ext.android.getSharedViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class SymbolDetailFragmentPortraitViewModelProvider(
    private val fragment: Fragment,
    private val qualifier: Qualifier?,
    private val from: Function0<ViewModelStoreOwner>,
    private val parameters: ParametersDefinition?
) : Function0<ViewModel> {
    override fun invoke(): ViewModel {
        return fragment.getSharedViewModel<SymbolDetailViewModel>(qualifier, parameters)
    }
}
