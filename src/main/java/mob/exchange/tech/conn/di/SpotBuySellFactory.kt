/*
 * Builds a SpotBuySellInteractor with three type-resolved dependencies, the spot balance, and the
 * fixed string "BTCUSDT" as its fifth argument.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.domain.interactors.trading.buy_sell.IBuySellInteractor
import mob.exchange.tech.conn.domain.interactors.trading.buy_sell.SpotBuySellInteractor
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * The balance is picked by BalanceTag, not MarginBalanceTag as in the margin buy/sell factories,
 * so the two tag families must not be mixed.
 */
val SpotBuySellFactory: (Scope, DefinitionParameters) -> IBuySellInteractor = {
        scope, _ ->
    SpotBuySellInteractor(
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(named(BalanceTag.SPOT.tag)),
        "BTCUSDT"
    )
}
