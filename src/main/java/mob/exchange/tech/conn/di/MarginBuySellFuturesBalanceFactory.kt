/*
 * Builds a MarginBuySellInteractor over the balance named by the FUTURES margin-balance tag, with
 * three type-resolved dependencies and the fixed string "BTCUSDT" as its fifth argument.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.domain.interactors.trading.buy_sell.IBuySellInteractor
import mob.exchange.tech.conn.domain.interactors.trading.buy_sell.MarginBuySellInteractor
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * Matches the spot margin factory argument for argument except for the MarginBalanceTag qualifier.
 */
val MarginBuySellFuturesBalanceFactory: (Scope, DefinitionParameters) -> IBuySellInteractor = {
        scope, _ ->
    MarginBuySellInteractor(
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(named(MarginBalanceTag.FUTURES.tag)),
        "BTCUSDT"
    )
}
