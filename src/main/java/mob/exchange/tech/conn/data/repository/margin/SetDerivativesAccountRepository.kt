/*
 * Updates a derivatives account over the trading socket and pairs the result with a REST balance
 * for the symbol's quote currency. updateAccount sends the request tagged with a random id and
 * waits on AccountProvider for the reply carrying that id. It then resolves the quote currency
 * through ISymbolRepository and fetches derivatives balances, which also refreshes RXCache.
 */
package mob.exchange.tech.conn.data.repository.margin

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.UUID
import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.data.cache.trading.account.AccountProvider
import mob.exchange.tech.conn.data.network.rest.dto.BalanceResponse
import mob.exchange.tech.conn.data.network.sockets.datasource.trading.TradingSubscriptionManager
import mob.exchange.tech.conn.data.network.sockets.dto.response.margin.Account
import mob.exchange.tech.conn.data.repository.symbol.ISymbolRepository
import mob.exchange.tech.conn.domain.models.common.base_result.BaseSocketResult
import mob.exchange.tech.conn.ui.App

class SetDerivativesAccountRepository(
	private val accountProvider: AccountProvider,
	private val symbolRepository: ISymbolRepository
) : ISetAccountRepository {

	init {
		TradingSubscriptionManager.subscribeToAccounts(
			UUID.randomUUID().toString().substring(0, 24)
		)
	}

	override fun updateAccount(
		symbolId: String,
		marginBalance: String?,
		leverage: String?
	): Single<BaseSocketResult<Pair<Account, BalanceResponse>>> {
		return getUpdateAccountResult(symbolId, marginBalance, leverage)
			.flatMap { mapToResult(symbolId, it) }
	}

	private fun getUpdateAccountResult(
		symbolId: String,
		newBalance: String?,
		leverage: String?
	): Single<BaseSocketResult<Account>> {
		// The id is the first 24 of the 36 characters of a random UUID, hyphens included. Replies
		// on the shared account-setting stream are matched by this id, and firstOrError fails if
		// the stream ends before a match arrives.
		val responseId = UUID.randomUUID().toString().substring(0, 24)
		TradingSubscriptionManager.setFuturesAccount(
			responseId, symbolId, newBalance, leverage
		)
		return accountProvider
			.getResultForAccountSetting()
			.filter { accountResult -> accountResult.responseId == responseId }
			.firstOrError()
	}

	private fun mapToResult(
		symbolId: String,
		marginResult: BaseSocketResult<Account>
	): Single<BaseSocketResult<Pair<Account, BalanceResponse>>> {
		// A symbol that ISymbolRepository does not know yields an empty currency id.
		val quoteCurrencyId = symbolRepository.getSymbol(symbolId)?.quoteCurrencyId ?: ""
		return getDerivativesBalance(quoteCurrencyId).map { balance ->
			marginResult.value?.let {
				BaseSocketResult(Pair(it, balance))
			} ?: BaseSocketResult(error = marginResult.error)
		}
	}

	private fun getDerivativesBalance(currency: String): Single<BalanceResponse> {
		return App.api.getDerivativesBalance()
			.subscribeOn(Schedulers.io())
			.map {
				RXCache.handleDerivativesBalancesSnapshot(it)
				// The whole snapshot is handed to RXCache before an entry is picked, and
				// mapCurrency runs on the chosen entry in place. If no entry has the currency, !!
				// throws and the Single errors.
				it.firstOrNull { balance -> balance.currencyId == currency }?.apply { mapCurrency() }!!
			}
			.firstOrError()
	}
}
