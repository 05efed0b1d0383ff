/*
 * Updates a margin account the same way the derivatives repository does, sending the update over
 * the trading socket and matching the socket reply by a random id through AccountProvider. The
 * reply is paired with the spot REST balance of the symbol's quote currency. Creating an instance
 * subscribes to account updates.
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

class SetMarginAccountRepository(
	private val accountProvider: AccountProvider,
	private val symbolRepository: ISymbolRepository
) : ISetAccountRepository {

	init {
		TradingSubscriptionManager.subscribeToAccounts(
			UUID.randomUUID().toString().substring(0, 24))
	}

	override fun updateAccount(
		symbolId: String,
		marginBalance: String?,
		leverage: String?
	): Single<BaseSocketResult<Pair<Account,BalanceResponse>>> {
		// leverage is accepted but dropped here; only the symbol and the new balance reach
		// setMarginAccount.
		return getUpdateAccountResult(symbolId, marginBalance)
			.flatMap { mapToResult(symbolId, it)}
	}

	private fun getUpdateAccountResult(
		symbolId: String,
		newBalance: String?
	): Single<BaseSocketResult<Account>>{
		val responseId = UUID.randomUUID().toString().substring(0, 24)
		TradingSubscriptionManager.setMarginAccount(responseId, symbolId, newBalance)
		return accountProvider
			.getResultForAccountSetting()
			.filter { accountResult ->  accountResult.responseId == responseId }
			.firstOrError()
	}

	private fun mapToResult(
		symbolId: String,
		marginResult: BaseSocketResult<Account>
	): Single<BaseSocketResult<Pair<Account, BalanceResponse>>> {
		val quoteCurrencyId = symbolRepository.getSymbol(symbolId)?.quoteCurrencyId ?: ""
		// The balance is fetched whether or not the update succeeded. When the account value is
		// missing, the result carries only the update's error.
		return getSpotBalance(quoteCurrencyId).map { balance ->
			marginResult.value?.let {
				BaseSocketResult(Pair(it, balance))
			} ?: BaseSocketResult(error = marginResult.error)
		}
	}

	private fun getSpotBalance(currency: String): Single<BalanceResponse> {
		return App.api.getSpotBalance()
			.subscribeOn(Schedulers.io())
			.map {
				// Spot balances refresh RXCache first. A missing currency entry makes !! throw, so
				// the Single errors instead of emitting.
				RXCache.handleSpotBalancesSnapshot(it)
				it.firstOrNull { balance -> balance.currencyId == currency }?.apply { mapCurrency() }!!
			}
			.firstOrError()
	}
}
