/*
 * A function object that builds the SymbolDetailViewModel through Koin's getSharedViewModel, which
 * keeps it in the host activity's store so fragments of that activity share one instance. Because
 * it implements () -> SymbolDetailViewModel, it can be handed straight to Kotlin's lazy, which
 * runs it once on first access. The qualifier and parameters are passed through unchanged.
 */
package mob.exchange.tech.conn.ui.fragments.charts.symboldetail

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStoreOwner
import org.koin.androidx.viewmodel.ext.android.getSharedViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class SharedSymbolDetailViewModelInitializer(private val fragment: Fragment,
                                             val qualifier: Qualifier?,
                                             val from: () -> ViewModelStoreOwner,
                                             val parameters: ParametersDefinition?) : () -> SymbolDetailViewModel {
    override fun invoke(): SymbolDetailViewModel {
        return fragment.getSharedViewModel(SymbolDetailViewModel::class,qualifier, parameters)
    }
}
