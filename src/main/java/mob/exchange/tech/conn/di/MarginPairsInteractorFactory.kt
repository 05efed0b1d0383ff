/*
 * Provides the margin pairs interactor to Koin, built on the margin symbols repository as its only
 * dependency.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.repository.currency.select_margin.IMarginSymbolsRepository
import mob.exchange.tech.conn.domain.interactors.margin.select.IMarginPairsInteractor
import mob.exchange.tech.conn.domain.interactors.margin.select.MarginPairsInteractor
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import kotlin.jvm.functions.Function2

internal object MarginPairsInteractorFactory : Function2<Scope, DefinitionParameters, IMarginPairsInteractor> {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): IMarginPairsInteractor {
        // Every call to invoke makes a new interactor. Whether that instance is shared depends on
        // how this object is registered.
        return MarginPairsInteractor(scope.get<IMarginSymbolsRepository>())
    }
}
