/*
 * Builds an ExchangeInteractor from eight constructor arguments resolved from the Koin scope and
 * ignores any definition parameters.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.domain.interactors.trading.exchange.ExchangeInteractor
import mob.exchange.tech.conn.domain.interactors.trading.exchange.IExchangeInteractor
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * Qualified gets fill their slots by position only: SPOT comes before FUTURES for both margin
 * accounts and balances, and swapping a pair that shares a type would still resolve but wire the
 * wrong instances.
 */
val ExchangeInteractorFactory: (Scope, DefinitionParameters) -> IExchangeInteractor = {
    scope, _ ->
    ExchangeInteractor(
        scope.get(),
        scope.get(),
        scope.get(named(MarginAccountTag.SPOT.tag)),
        scope.get(named(MarginAccountTag.FUTURES.tag)),
        scope.get(),
        scope.get(named(BalanceTag.SPOT.tag)),
        scope.get(named(BalanceTag.FUTURES.tag)),
        scope.get()
    )
}
