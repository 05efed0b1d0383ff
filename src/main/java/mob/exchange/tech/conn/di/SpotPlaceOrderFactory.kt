/*
 * Builds the shared PlaceOrderInteractor over the repository named by the SPOT place-order tag, so
 * only that qualifier separates it from the margin and futures factories.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.domain.interactors.trading.place_order.IPlaceOrderInteractor
import mob.exchange.tech.conn.domain.interactors.trading.place_order.PlaceOrderInteractor
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

val SpotPlaceOrderFactory: (Scope, DefinitionParameters) -> IPlaceOrderInteractor = {
        scope, _ ->
    PlaceOrderInteractor(
        scope.get(named(PlaceOrderRepositoryTag.SPOT.tag)),
    )
}
