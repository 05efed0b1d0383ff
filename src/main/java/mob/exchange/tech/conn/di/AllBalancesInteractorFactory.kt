/*
 * Assembles the all-balances interactor from four balance repositories taken out of Koin: margin
 * balances and plain balance responses, each for spot and futures. Every lookup carries a
 * qualifier because two registrations share each generic type.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.domain.models.margin.MarginBalance
import mob.exchange.tech.conn.data.network.rest.dto.BalanceResponse
import mob.exchange.tech.conn.data.repository.trading.balance.IBalanceRepository
import mob.exchange.tech.conn.domain.interactors.account.AllBalancesInteractor
import mob.exchange.tech.conn.domain.interactors.account.IAccountInteractor
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import kotlin.jvm.functions.Function2

internal object AllBalancesInteractorFactory :
    Function2<Scope, DefinitionParameters, IAccountInteractor> {

    override fun invoke(scope: Scope, params: DefinitionParameters): IAccountInteractor {
        // Both margin repositories have the same type, so only the tag separates spot from
        // futures. Koin throws if a tag has no matching definition.
        val marginBalanceSpot = scope.get<IBalanceRepository<MarginBalance>>(named(MarginBalanceTag.SPOT.tag))
        val marginBalanceFutures = scope.get<IBalanceRepository<MarginBalance>>(named(MarginBalanceTag.FUTURES.tag))
        val balanceSpot = scope.get<IBalanceRepository<BalanceResponse>>(named(BalanceTag.SPOT.tag))
        val balanceFutures = scope.get<IBalanceRepository<BalanceResponse>>(named(BalanceTag.FUTURES.tag))
        // Arguments are positional. Swapping a spot and futures pair still compiles but feeds the
        // interactor the other market's balances.
        return AllBalancesInteractor(
            marginBalanceSpot,
            marginBalanceFutures,
            balanceSpot,
            balanceFutures
        )
    }
}
