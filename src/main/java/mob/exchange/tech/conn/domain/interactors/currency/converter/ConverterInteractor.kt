/*
 * Holds one source symbol, converts from it through the convert repository, and streams its
 * main-account balance while payment-information access is allowed. Repository work runs on the io
 * scheduler and results reach the listeners on the Android main thread. All subscriptions share
 * one CompositeDisposable: callers set the symbol and listeners, call requestData, and onCleared
 * undoes that.
 */
package mob.exchange.tech.conn.domain.interactors.currency.converter

import androidx.lifecycle.Observer

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import kotlin.math.pow

import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.data.repository.currency.convert.IConvertRepository
import mob.exchange.tech.conn.data.repository.currency.detail.ICurrencyBalanceRepository
import mob.exchange.tech.conn.data.shedulers.ApiRightsStateScheduler
import mob.exchange.tech.conn.domain.models.margin.Account

class ConverterInteractor(
    private val balanceRepository: ICurrencyBalanceRepository,
    private val convertRepository: IConvertRepository,
    apiRightsScheduler: ApiRightsStateScheduler
) : IConverterInteractor {

    private var accountListener: IConverterInteractor.AccountBalancesListener? = null
    private var convertListener: IConverterInteractor.ConvertListener? = null
    private var apiRightsListener: IConverterInteractor.ApiRightsListener? = null

    private val compositeDisposable = CompositeDisposable()

    /**
     * Source symbol for both convert and the balance stream; while it stays blank, requestData
     * starts no balance subscription and convert sends an empty source.
     */
    private var symbol = ""

    /**
     * Null when the scheduler's map has no entry for this right; every use goes through ?. so the
     * access-right steps are then skipped.
     */
    private val apiRightPaymentInfo =
        apiRightsScheduler.accessKeys[ApiRightsStateScheduler.ApiRights.PAYMENT_INFORMATION]
    private val paymentInfoObserver =
        Observer<ApiRightsStateScheduler.State> { state: ApiRightsStateScheduler.State ->
            apiRightsListener?.onApiRightUpdate(ApiRightsStateScheduler.ApiRights.PAYMENT_INFORMATION, state)
        }

    override fun getPrecisionTransfer(symbol: String): Double {
        // Falls back to 2 when the currency is not cached, then uses the digit count of the value:
        // 2 has one digit, giving 1 / 10^1 = 0.1, while 12 gives 0.01.
        return (RXCache.getCurrency(symbol)?.precisionTransfer ?: 2)
            .let {
                1 / 10.0.pow("$it".length)
            }
    }

    override fun setCurrencies(symbol: String) {
        this.symbol = symbol
    }

    override fun setAccountListener(listener: IConverterInteractor.AccountBalancesListener) {
        this.accountListener = listener
    }

    override fun setApiRightsListener(listener: IConverterInteractor.ApiRightsListener) {
        this.apiRightsListener = listener
    }

    override fun setConvertListener(listener: IConverterInteractor.ConvertListener) {
        this.convertListener = listener
    }

    override fun convert(toSymbol: String, amount: String) {
        // On success the listener gets the caller's own arguments back, not a value from the
        // repository; an error ends this stream and goes to onError.
        val convertDisposable = convertRepository.convert(symbol, toSymbol, amount)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { convertListener?.onConvert(symbol, toSymbol, amount) },
                { convertListener?.onError(it) }
            )
        compositeDisposable.add(convertDisposable)
    }

    override fun requestData() {
        // Whether the balance stream starts depends only on the value at call time; a later switch
        // to ALLOWED just reaches the listener through the observer.
        if (apiRightPaymentInfo?.value == ApiRightsStateScheduler.State.ALLOWED)
            subscribeToMainBalances()
        // LiveData hands a newly registered observer its current value, if it has one, so the
        // listener learns the present state at once.
        apiRightPaymentInfo?.observeForever(paymentInfoObserver)
    }

    /**
     * convertListener is kept, and paymentInfoObserver is removed here; requestData registers it again.
     */
    override fun onCleared() {
        accountListener = null
        apiRightsListener = null
        apiRightPaymentInfo?.removeObserver(paymentInfoObserver)
        // clear, unlike dispose, leaves the container usable for subscriptions made by a later
        // requestData.
        compositeDisposable.clear()
    }

    private fun subscribeToMainBalances() {
        if (symbol.isNotBlank()) subscribeToMainBalance(symbol)
    }

    private fun subscribeToMainBalance(symbol: String) {
        val updateDisposable = balanceRepository.getBalanceUpdateObservable(Account.MAIN, symbol)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { accountListener?.onBalanceUpdate(symbol, it) },
                { accountListener?.onError(it) }
            )
        compositeDisposable.add(updateDisposable)
    }
}
