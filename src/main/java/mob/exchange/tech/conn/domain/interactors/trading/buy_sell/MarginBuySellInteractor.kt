/*
 * Margin variant of BuySellInteractor: leverage and balance come from the margin balance
 * repository for the current symbol, and the balance used is buying power. Because buying power is
 * counted in quote currency on both sides, an amount is derived by dividing by the current price,
 * and balanceInQuoteCurrency is fixed at true. The balance subscription blanks the shown balance
 * at the start. It then posts each update on the Android main thread, rounded down to
 * totalAccuracy decimals, and preselects 25 percent while no amount is set.
 */
package mob.exchange.tech.conn.domain.interactors.trading.buy_sell

import io.reactivex.android.schedulers.AndroidSchedulers
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import mob.exchange.tech.conn.data.repository.trading.balance.IBalanceRepository
import mob.exchange.tech.conn.data.repository.trading.commission.ICommissionRepository
import mob.exchange.tech.conn.data.repository.trading.config.IConfigRepository
import mob.exchange.tech.conn.data.repository.trading.ticker.ISymbolTickerRepository
import mob.exchange.tech.conn.domain.models.margin.MarginBalance

class MarginBuySellInteractor(
    tickerRepository: ISymbolTickerRepository,
    feeRepository: ICommissionRepository,
    configRepository: IConfigRepository,
    private val marginBalanceRepository: IBalanceRepository<MarginBalance>,
    defaultSymbolId: String
) : BuySellInteractor(tickerRepository, feeRepository, configRepository, defaultSymbolId) {

    override fun calculateAmountForBalance(balance: BigDecimal): BigDecimal? {
        // Kotlin == on BigDecimal uses equals, which also compares scale. Stripping trailing zeros
        // turns a price such as 0.000 into 0 so it matches ZERO and is never used as a divisor
        // below.
        return if (currentPriceValue?.stripTrailingZeros() == BigDecimal.ZERO) {
            BigDecimal.ZERO
        } else {
            // Null when no price is known yet. Margin buying power is in quote currency, so it is
            // divided by price in both directions; 500 at price 20 gives 25.
            currentPriceValue?.let { price -> balance.divide(price, MathContext.DECIMAL128) }
        }
    }

    override fun getLeverage(): BigDecimal?
        {
            val symbolId = symbolId
            // This is null when the repository has no entry for the symbol, and an unparsable
            // leverage string also yields null.
            val balance = marginBalanceRepository.getBalance(symbolId)
            return balance?.leverage?.toBigDecimalOrNull()
        }

    override fun getBalance(): BigDecimal? {
        val symbolId = symbolId
        val balance = marginBalanceRepository.getBalance(symbolId)
        return balance?.buyingPower?.toBigDecimalOrNull()
    }

    override fun subscribeToBalance() {
        // Each buyingPower is asserted non-null. If it is null, the throw inside the success
        // callback is routed by RxJava to the error callback, which also ends this subscription.
        val disposable = marginBalanceRepository.getBalanceObservable(symbolId)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { listener?.onBalanceChanged("") }
            .subscribe(
                { balance ->
                    val result = BigDecimal(balance.buyingPower!!)
                        .setScale(totalAccuracy, RoundingMode.DOWN)
                        .toPlainString()

                    // Example: buying power 12.3456 with totalAccuracy 2 shows 12.34, because DOWN
                    // never rounds the shown balance up.
                    listener?.onBalanceChanged(result)
                    // Preselect a quarter of the balance while no amount is entered
                    if (currentAmount == null) setPercent(25)
                }, { error -> listener?.onError(error) }
            )

        // The disposable is kept in the inherited disposableBag, unlike the spot variant, which
        // assigns balanceDisposable.
        disposableBag.add(disposable)
    }

    override fun balanceInQuoteCurrency(): Boolean {
        return true
    }
}
