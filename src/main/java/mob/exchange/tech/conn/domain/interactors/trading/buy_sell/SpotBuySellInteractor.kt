/*
 * Spot variant of BuySellInteractor: the balance is the available amount of one currency, the
 * quote currency when buying and the base currency when selling, so balanceInQuoteCurrency follows
 * the side. A quote balance becomes an amount by dividing by the current price, while a base
 * balance already is the amount. The balance stream starts with the cached balance, or an empty
 * BalanceResponse, so the listener gets a value at once. Later updates are posted on the main
 * thread with trailing zeros stripped, and 25 percent is preselected while no amount is set.
 */
package mob.exchange.tech.conn.domain.interactors.trading.buy_sell

import io.reactivex.android.schedulers.AndroidSchedulers
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import mob.exchange.tech.conn.data.network.rest.dto.BalanceResponse
import mob.exchange.tech.conn.data.repository.trading.balance.IBalanceRepository
import mob.exchange.tech.conn.data.repository.trading.commission.ICommissionRepository
import mob.exchange.tech.conn.data.repository.trading.config.IConfigRepository
import mob.exchange.tech.conn.data.repository.trading.ticker.ISymbolTickerRepository
import mob.exchange.tech.conn.utils.extensions.isZero

class SpotBuySellInteractor(
    tickerRepository: ISymbolTickerRepository,
    feeRepository: ICommissionRepository,
    configRepository: IConfigRepository,
    private val spotBalanceRepository: IBalanceRepository<BalanceResponse>,
    defaultSymbolId: String
) : BuySellInteractor(tickerRepository, feeRepository, configRepository, defaultSymbolId) {

    override fun getBalance(): BigDecimal? {
        val currencyId = if (isBuyOperation) {
            getSymbol()?.quoteCurrencyId
        } else {
            getSymbol()?.baseCurrencyId
        }

        // With no symbol the empty id is looked up. A missing balance or an unparsable available
        // value gives null.
        return spotBalanceRepository.getBalance(currencyId ?: "")
                ?.available
                ?.toBigDecimalOrNull()
    }

    override fun balanceInQuoteCurrency(): Boolean {
        return isBuyOperation
    }

    override fun calculateAmountForBalance(balance: BigDecimal): BigDecimal? {
        val price = currentPriceValue ?: return null
        // A zero price yields zero instead of reaching the division below.
        if (price.isZero()) return BigDecimal.ZERO

        // Example: buying with 500 available at price 20 gives 25, and selling with 3 available
        // gives 3 at any price.
        return if (isBuyOperation) {
            balance.divide(price, MathContext.DECIMAL128)
        } else {
            balance
        }
    }

    override fun subscribeToBalance() {
        val currencyId =
            if (isBuyOperation) getSymbol()?.quoteCurrencyId
            else getSymbol()?.baseCurrencyId

        val currencyIdNonNull = currencyId ?: ""

        // If the fallback has no parsable available value, the listener receives an empty string
        // for it.
        val defaultBalance =
            spotBalanceRepository.getBalance(currencyIdNonNull)
                ?: BalanceResponse(currencyIdNonNull)

        // The currency is chosen when this runs, and a later change of isBuyOperation does not
        // switch this stream.
        balanceDisposable = spotBalanceRepository.getBalanceObservable(currencyIdNonNull)
            .startWith(defaultBalance)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { listener?.onBalanceChanged("") }
            .subscribe(
                { balanceResponse ->
                    val result = balanceResponse.available
                        ?.toBigDecimalOrNull()
                        ?.stripTrailingZeros()
                        ?.toPlainString()
                        ?: ""

                    // Example: available 12.5000 shows as 12.5, and 100 shows as 100 rather than
                    // 1E+2 because toPlainString is used.
                    listener?.onBalanceChanged(result)
                    // Preselect a quarter of the balance while no amount is entered
                    if (currentAmount == null) setPercent(25)
                }, { error -> listener?.onError(error) }
            )
    }
}
