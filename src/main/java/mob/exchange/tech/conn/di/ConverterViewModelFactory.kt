/*
 * Builds ConverterViewModel from an IConverterInteractor resolved through the Koin scope.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.domain.interactors.currency.converter.IConverterInteractor
import mob.exchange.tech.conn.ui.fragments.converter.ConverterViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ConverterViewModelFactory : (Scope, DefinitionParameters) -> ConverterViewModel {
    /**
     * Parameters are not read, so any caller-supplied values are discarded rather than forwarded.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ConverterViewModel =
        ConverterViewModel(
            interactor = scope.get<IConverterInteractor>()
        )
}
