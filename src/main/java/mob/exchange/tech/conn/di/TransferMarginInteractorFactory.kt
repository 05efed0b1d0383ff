/*
 * Builds the margin transfer interactor, which needs spot and futures versions of account setting,
 * balances and margin accounts, plus shared symbol, config, ticker, commission and risk sources.
 * The six market-specific repositories come in three same-typed pairs, and only a tag qualifier
 * tells each pair apart. The other five are resolved by type alone. All lookups go into locals
 * first, and then the interactor is built in a single constructor call.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.network.rest.dto.BalanceResponse
import mob.exchange.tech.conn.data.repository.margin.ISetAccountRepository
import mob.exchange.tech.conn.data.repository.symbol.ISymbolRepository
import mob.exchange.tech.conn.data.repository.trading.balance.IBalanceRepository
import mob.exchange.tech.conn.data.repository.trading.commission.ICommissionRepository
import mob.exchange.tech.conn.data.repository.trading.config.IConfigRepository
import mob.exchange.tech.conn.data.repository.trading.margin_pair.IMarginAccountRepository
import mob.exchange.tech.conn.data.repository.trading.ticker.ISymbolTickerRepository
import mob.exchange.tech.conn.domain.interactors.margin.trasnfer.ITransferMarginInteractor
import mob.exchange.tech.conn.domain.interactors.margin.trasnfer.TransferMarginInteractor
import mob.exchange.tech.conn.domain.interactors.reports.position.RiskInteractor
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import kotlin.jvm.functions.Function2

internal object TransferMarginInteractorFactory :
    Function2<Scope, DefinitionParameters, ITransferMarginInteractor> {

    override fun invoke(scope: Scope, params: DefinitionParameters): ITransferMarginInteractor {
        // Both values have the same type, so the SPOT and FUTURES tags alone choose the
        // repository. A tag without a definition makes Koin throw.
        val setAccountSpot = scope.get<ISetAccountRepository>(named(SetAccountRepositoryTag.SPOT.tag))
        val setAccountFutures = scope.get<ISetAccountRepository>(named(SetAccountRepositoryTag.FUTURES.tag))
        // These lookups use the same BalanceTag qualifiers as AllBalancesInteractorFactory, so
        // both interactors resolve the same balance definitions.
        val balanceSpot = scope.get<IBalanceRepository<BalanceResponse>>(named(BalanceTag.SPOT.tag))
        val balanceFutures = scope.get<IBalanceRepository<BalanceResponse>>(named(BalanceTag.FUTURES.tag))
        val marginAccountSpot = scope.get<IMarginAccountRepository>(named(MarginAccountTag.SPOT.tag))
        val marginAccountFutures =
            scope.get<IMarginAccountRepository>(named(MarginAccountTag.FUTURES.tag))
        val symbolRepository = scope.get<ISymbolRepository>()
        val configRepository = scope.get<IConfigRepository>()
        val riskInteractor = scope.get<RiskInteractor>()
        val commissionRepository = scope.get<ICommissionRepository>()
        val symbolTickerRepository = scope.get<ISymbolTickerRepository>()
        // Arguments are positional, and the ticker repository comes before the commission
        // repository, unlike the lookup order above. Any reordering must follow the constructor,
        // because swapped same-typed pairs still compile.
        return TransferMarginInteractor(
            setAccountSpot,
            setAccountFutures,
            balanceSpot,
            balanceFutures,
            marginAccountSpot,
            marginAccountFutures,
            symbolRepository,
            configRepository,
            symbolTickerRepository,
            commissionRepository,
            riskInteractor
        )
    }
}
