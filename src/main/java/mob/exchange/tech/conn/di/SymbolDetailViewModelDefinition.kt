/*
 * Koin factory that creates SymbolDetailViewModel. Its only dependency is PreferencesManager,
 * taken from the scope.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.storage.prefs.PreferencesManager
import mob.exchange.tech.conn.ui.fragments.charts.symboldetail.SymbolDetailViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SymbolDetailViewModelDefinition : Function2<Scope, DefinitionParameters, SymbolDetailViewModel> {
    /**
     * PreferencesManager is requested as a concrete type with no qualifier. The scope needs a
     * binding declared for exactly that class.
     */
    override fun invoke(scope: Scope, params: DefinitionParameters): SymbolDetailViewModel =
        SymbolDetailViewModel(
            scope.get<PreferencesManager>()
        )
}
