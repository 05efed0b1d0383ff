/*
 * Builds a MarketsViewModel for the futures section by resolving both of its dependencies under
 * FUTURES qualifiers.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.domain.interactors.markets.IMarketsInteractor
import mob.exchange.tech.conn.ui.fragments.markets.MarketsViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal object MarketsFuturesViewModelDefinition : (Scope, DefinitionParameters) -> MarketsViewModel {

    override fun invoke(scope: Scope, params: DefinitionParameters): MarketsViewModel =
        MarketsViewModel(
            interactor = scope.get<IMarketsInteractor>(named(MarketsInteractorTag.FUTURES.tag)),
            marketsTabs = scope.get(named(MarketTabsTag.FUTURES.tag))
        )
}
