/*
 * Builds one row per currency that merges the main, spot, derivatives, orders and margin balances,
 * and pushes the list to a listener. subscribe stores the listener and starts watching the
 * payment-information API right. While that right is ALLOWED, four repository streams act as a
 * trigger: each tick reads fresh snapshot maps, merges them and delivers the list on the Android
 * main thread. Any other state sends placeholder rows with dashes instead. unsubscribe reverses
 * all of this, and updates arrive only between the two calls.
 */
package mob.exchange.tech.conn.domain.interactors.account

import androidx.lifecycle.Observer
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.math.BigDecimal
import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.data.network.rest.dto.BalanceResponse
import mob.exchange.tech.conn.data.network.rest.dto.CurrencyResponse
import mob.exchange.tech.conn.data.repository.trading.balance.IBalanceRepository
import mob.exchange.tech.conn.data.shedulers.ApiRightsStateScheduler
import mob.exchange.tech.conn.data.shedulers.ApiRightsStateScheduler.ApiRights.PAYMENT_INFORMATION
import mob.exchange.tech.conn.data.shedulers.ApiRightsStateScheduler.State
import mob.exchange.tech.conn.data.shedulers.ApiRightsStateScheduler.State.ALLOWED
import mob.exchange.tech.conn.domain.common.markets.FlavorConfig
import mob.exchange.tech.conn.domain.models.CurrencyWithBalances
import mob.exchange.tech.conn.domain.models.margin.MarginBalance
import mob.exchange.tech.conn.utils.ErrorWrapper
import mob.exchange.tech.conn.utils.Formatter

/**
 * Two repositories give margin balances keyed by symbol, and two give available balances keyed by
 * currency; all four are read in every rebuild.
 */
class AllBalancesInteractor(
    // margin balances
    private val spotMarginBalanceRepository: IBalanceRepository<MarginBalance>,
    private val derivativesMarginBalanceRepository: IBalanceRepository<MarginBalance>,
    // available balances
    private val spotBalanceRepository: IBalanceRepository<BalanceResponse>,
    private val derivativesBalanceRepository: IBalanceRepository<BalanceResponse>
) : IAccountInteractor {

    /**
     * Each delivery calls this through a safe call, so anything emitted after unsubscribe has set
     * it to null is dropped.
     */
    var listener: IAccountInteractor.Listener? = null

    val currencies = RXCache.getAllBalances(false)
    /**
     * This holds at most one live balance subscription, because the observer clears it before
     * adding a new one.
     */
    val compositeDisposable = CompositeDisposable()

    /**
     * When the map has no entry for PAYMENT_INFORMATION this is null, so subscribe registers
     * nothing and the listener gets no updates at all.
     */
    private val apiRightPaymentInfo = ApiRightsStateScheduler.accessKeys[PAYMENT_INFORMATION]
    private val paymentInfoObserver = Observer<State> { state: State ->
        if (state == ALLOWED) {
            // Each emission of ALLOWED replaces the previous balance subscription, so only one
            // stays live and the listener gets one update per change.
            compositeDisposable.clear()
            subscribeToBalances()
        } else {
            listener?.onBalancesUpdate(getCurrenciesWithoutBalances())
        }
    }

    /**
     * This is a mutable accumulator for one currency, and each field is written by exactly one
     * source loop in getBalances. A source with no entry leaves its field at the 0.0 default.
     */
    private data class AllBalance(
        var currency: String = "",
        var orders: Double = 0.0,
        var main: Double = 0.0,
        var spot: Double = 0.0,
        var derivatives: Double = 0.0,
        var spotMargin: Double = 0.0,
        var derivativesMargin: Double = 0.0
    )

    override fun subscribe(listener: IAccountInteractor.Listener) {
        this.listener = listener
        /**
         * observeForever is not bound to a lifecycle, so the observer stays registered until
         * unsubscribe removes it.
         */
        apiRightPaymentInfo?.observeForever(paymentInfoObserver)
    }

    /**
     * The listener is cleared first, so results already queued for the main thread find null and
     * are not delivered.
     */
    override fun unsubscribe() {
        listener = null
        apiRightPaymentInfo?.removeObserver(paymentInfoObserver)
        // clear disposes the subscription but leaves the container usable, so a later subscribe
        // can add to it again.
        compositeDisposable.clear()
    }

    /**
     * Each placeholder row has dash strings, a total of 0.0, both empty flags true, and no margin
     * or derivatives value, so no balance is shown before access is granted.
     */
    private fun getCurrenciesWithoutBalances(): List<CurrencyWithBalances> {
        return RXCache.getAllCurrencies().map {
            CurrencyWithBalances(
                id = it.id,
                currencyName = it.shortName,
                currencyFullName = Formatter.currencyFullName(it.id),
                mainBalance = "-.------",
                spotBalance = "-.------",
                ordersBalance = "-.------",
                marginBalance = null,
                derivativesBalance = null,
                conversionSymbols = listOf(),
                total = 0.0,
                walletSpotAndDerivativesAreEmpty = true,
                allBalancesAreEmpty = true
            )
        }
    }

    /**
     * Only delivery moves to the main thread; the merge in map runs on whatever thread the
     * combined stream emits on. An error is printed and reported, and then the stream ends, so
     * there are no further updates until ALLOWED is emitted again.
     */
    private fun subscribeToBalances() {
        val disposable = getBalanceObservable()
            .map {
                // The emitted value is ignored. Every source is re-read here, so each row reflects
                // the latest state of all six maps at the moment of the tick.
                val currencies = RXCache.getCurrencies()
                val ordersBalance = RXCache.getOrdersBalance()
                val balances = RXCache.balances
                val spotBalances = spotBalanceRepository.getAllBalances()
                val derivativesBalances = derivativesBalanceRepository.getAllBalances()
                val spotMarginBalance = spotMarginBalanceRepository.getAllBalances()
                val derivativesMarginBalance = derivativesMarginBalanceRepository.getAllBalances()

                getBalances(
                    currencies = currencies,
                    balances = balances,
                    spotBalances = spotBalances,
                    derivativesBalances = derivativesBalances,
                    ordersBalance = ordersBalance,
                    spotMarginBalance = spotMarginBalance,
                    derivativesMarginBalance = derivativesMarginBalance
                )
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ listener?.onBalancesUpdate(it) }, {
                it.printStackTrace()
                ErrorWrapper.onError(it)
            })

        compositeDisposable.add(disposable)
    }

    /**
     * combineLatest waits until all four streams have emitted once, then fires on every emission
     * from any of them. The constant true is only a signal.
     */
    private fun getBalanceObservable(): Observable<Boolean> {
        return Observable.combineLatest(
            spotBalanceRepository.getAllBalancesObservable(),
            derivativesBalanceRepository.getAllBalancesObservable(),
            spotMarginBalanceRepository.getAllBalancesObservable(),
            derivativesMarginBalanceRepository.getAllBalancesObservable()
        ) { _, _, _, _ ->
            return@combineLatest true
        }
    }

    private fun getBalances(
        currencies: Map<String, CurrencyResponse>,
        balances: Map<String, BalanceResponse>,
        spotBalances: Map<String, BalanceResponse>,
        derivativesBalances: Map<String, BalanceResponse>,
        ordersBalance: Map<String, String>,
        spotMarginBalance: Map<String, MarginBalance>,
        derivativesMarginBalance: Map<String, MarginBalance>
    ): List<CurrencyWithBalances> {
        // The keys of currencies fix the set of rows. An entry in any other map whose id is not
        // among them is skipped by return@forEach.
        val resultBalances = mutableMapOf<String, AllBalance>().apply {
            currencies.keys.forEach { currencyId ->
                set(currencyId, AllBalance(currencyId))
            }
        }

        ordersBalance.forEach {
            val currency = resultBalances[it.key] ?: return@forEach
            // A value that does not parse counts as zero, so "abc" gives 0.0, while "0.5" gives
            // 0.5.
            currency.orders = it.value.toDoubleOrNull() ?: 0.0
        }

        balances.forEach {
            val currency = resultBalances[it.key] ?: return@forEach
            currency.main = it.value.available?.toDoubleOrNull() ?: 0.0
        }

        spotBalances.forEach {
            val currency = resultBalances[it.key] ?: return@forEach
            currency.spot = it.value.available?.toDoubleOrNull() ?: 0.0
        }

        getDerivativesBalances(derivativesBalances)?.forEach {
            val currency = resultBalances[it.key] ?: return@forEach
            currency.derivatives = it.value
        }

        // Margin maps are regrouped by quote currency, so the margin of every symbol quoted in one
        // currency adds up in that currency's row.
        getMarginBalances(spotMarginBalance)?.forEach {
            val currency = resultBalances[it.key] ?: return@forEach
            currency.spotMargin = it.value
        }

        getMarginBalances(derivativesMarginBalance)?.forEach {
            val currency = resultBalances[it.key] ?: return@forEach
            currency.derivativesMargin = it.value
        }

        // Total adds every bucket, including orders and both margin sums, while walletSpotAndDerivativesAreEmpty
        // looks only at main, spot and derivatives, so a currency can have a non-zero total yet
        // zero balances. The result is sorted by total, largest first.
        return resultBalances.map { balance ->
            val total = balance.value.main + balance.value.orders + balance.value.spot +
                    balance.value.derivatives + balance.value.spotMargin + balance.value.derivativesMargin

            // currencyName holds the id, because each AllBalance was built from the id. Margin is
            // shown as one sum: spotMargin 1.5 and derivativesMargin 0.25 give "1.75", while an
            // exact 0.0 gives null, and derivatives behaves the same way.
            CurrencyWithBalances(
                id = balance.key,
                conversionSymbols = getConversionSymbols(balance.key),
                currencyName = balance.value.currency,
                currencyFullName = Formatter.currencyFullName(balance.key),
                mainBalance = getBalanceString(balance.value.main),
                spotBalance = getBalanceString(balance.value.spot),
                ordersBalance = getBalanceString(balance.value.orders),
                marginBalance = if (balance.value.spotMargin + balance.value.derivativesMargin == 0.0) null
                    else getBalanceString(balance.value.spotMargin + balance.value.derivativesMargin),
                derivativesBalance = if (balance.value.derivatives == 0.0) null
                    else getBalanceString(balance.value.derivatives),
                total = total,
                walletSpotAndDerivativesAreEmpty = balance.value.main == 0.0 && balance.value.spot == 0.0 && balance.value.derivatives == 0.0,
                allBalancesAreEmpty = total == 0.0
            )
        }.sortedByDescending { it.total }
    }

    /**
     * When no quote currency is found for a symbol, its margin is summed under a single shared
     * fallback key, which joins a row only if currencies contains that key.
     */
    private fun getMarginBalances(marginBalance: Map<String, MarginBalance>): HashMap<String, Double> {
        val balances = hashMapOf<String, Double>()

        marginBalance.forEach {
            val symbol = RXCache.getSymbol(it.key)
            val quoteCurrencyId = symbol?.quoteCurrencyId.orEmpty()

            // If A/USD has margin "10" and B/USD has "2.5", the USD entry becomes 0.0 + 10 + 2.5 =
            // 12.5.
            balances[quoteCurrencyId] = (balances[quoteCurrencyId] ?: 0.0) +
                    (it.value.marginBalance.toDoubleOrNull() ?: 0.0)
        }

        return balances
    }

    /**
     * Keys pass through unchanged, and a missing or unparseable available value becomes 0.0.
     */
    private fun getDerivativesBalances(derivativesBalances: Map<String, BalanceResponse>): Map<String, Double> {
        return derivativesBalances.map {
            it.key to (it.value.available?.toDoubleOrNull() ?: 0.0)
        }.toMap()
    }

    private fun getConversionSymbols(currency: String): List<String> {
        return FlavorConfig.getConversionSymbols(currency)
    }

    /**
     * Going through Double.toString keeps the short decimal form, so 0.1 stays "0.1" instead of
     * its full binary expansion. Trimming and plain output turn 1.50 into "1.5", 100.0 into "100"
     * and 1.0E-7 into "0.0000001".
     */
    private fun getBalanceString(balance: Double): String {
        return BigDecimal(balance.toString()).stripTrailingZeros().toPlainString()
    }
}
