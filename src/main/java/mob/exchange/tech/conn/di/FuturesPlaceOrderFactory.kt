/*
 * Builds the shared PlaceOrderInteractor over the repository named by the FUTURES place-order tag,
 * so only that qualifier separates it from the spot and margin place-order factories.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.domain.interactors.trading.place_order.IPlaceOrderInteractor
import mob.exchange.tech.conn.domain.interactors.trading.place_order.PlaceOrderInteractor
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

val FuturesPlaceOrderFactory: (Scope, DefinitionParameters) -> IPlaceOrderInteractor = {
        scope, _ ->
    PlaceOrderInteractor(
        scope.get(named(PlaceOrderRepositoryTag.FUTURES.tag)),
    )
}
