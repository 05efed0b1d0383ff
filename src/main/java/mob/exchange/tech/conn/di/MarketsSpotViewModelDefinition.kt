/*
 * Builds the spot-market MarketsViewModel; it differs from the futures definition only in using
 * the SPOT tags.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.domain.interactors.markets.IMarketsInteractor
import mob.exchange.tech.conn.ui.fragments.markets.MarketsViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal object MarketsSpotViewModelDefinition : (Scope, DefinitionParameters) -> MarketsViewModel {

    override fun invoke(scope: Scope, params: DefinitionParameters): MarketsViewModel =
        MarketsViewModel(
            interactor = scope.get<IMarketsInteractor>(named(MarketsInteractorTag.SPOT.tag)),
            marketsTabs = scope.get(named(MarketTabsTag.SPOT.tag))
        )
}
