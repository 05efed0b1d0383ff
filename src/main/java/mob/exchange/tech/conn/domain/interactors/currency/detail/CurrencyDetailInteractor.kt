/*
 * Feeds a currency detail screen for one currency id: balances on six accounts and transaction
 * history as Rx streams, plus currency data, exchange pairs and margin flags read synchronously
 * from the repository. Streams run on the io scheduler, deliver on the main thread and are kept in
 * one CompositeDisposable, while changes to withdraw and payment-information access are forwarded
 * through two LiveData observers. Callers set the id and listeners, call requestData, and call
 * onCleared to drop listeners, subscriptions and observers.
 */
package mob.exchange.tech.conn.domain.interactors.currency.detail

import androidx.lifecycle.Observer

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.data.repository.currency.detail.ICurrencyBalanceRepository
import mob.exchange.tech.conn.data.repository.currency.detail.ICurrencyDetailRepository
import mob.exchange.tech.conn.data.shedulers.ApiRightsStateScheduler
import mob.exchange.tech.conn.domain.models.margin.Account

class CurrencyDetailInteractor(
    private val currencyRepository: ICurrencyDetailRepository,
    private val balanceRepository: ICurrencyBalanceRepository,
    apiRightsScheduler: ApiRightsStateScheduler
) : ICurrencyDetailInteractor {

    private var accountListener: ICurrencyDetailInteractor.AccountBalancesListener? = null
    private var currencyListener: ICurrencyDetailInteractor.CurrencyDetailListener? = null
    private var apiRightsListener: ICurrencyDetailInteractor.ApiRightsListener? = null

    private val compositeDisposable = CompositeDisposable()

    /**
     * Empty until setCurrencyId; requestData uses whatever value is set when it runs.
     */
    private var currencyId = ""

    /**
     * Map lookups that give null when the scheduler has no entry; the ?. calls then skip that
     * right entirely.
     */
    private val apiRightWithdraw =
        apiRightsScheduler.accessKeys[ApiRightsStateScheduler.ApiRights.WITHDRAW]
    private val apiRightPaymentInfo =
        apiRightsScheduler.accessKeys[ApiRightsStateScheduler.ApiRights.PAYMENT_INFORMATION]
    private val withdrawObserver =
        Observer<ApiRightsStateScheduler.State> { state: ApiRightsStateScheduler.State ->
            apiRightsListener?.onApiRightUpdate(ApiRightsStateScheduler.ApiRights.WITHDRAW, state)
        }
    private val paymentInfoObserver =
        Observer<ApiRightsStateScheduler.State> { state: ApiRightsStateScheduler.State ->
            apiRightsListener?.onApiRightUpdate(ApiRightsStateScheduler.ApiRights.PAYMENT_INFORMATION, state)
        }

    override fun setCurrencyId(currencyId: String) {
        this.currencyId = currencyId
    }

    /**
     * Falls back to the raw id when the cache yields no short name.
     */
    override fun getCurrencyShortName(): String {
        return RXCache.currencies[currencyId]?.shortName ?: currencyId
    }

    override fun setAccountListener(listener: ICurrencyDetailInteractor.AccountBalancesListener?) {
        this.accountListener = listener
    }

    override fun setCurrencyListener(listener: ICurrencyDetailInteractor.CurrencyDetailListener?) {
        this.currencyListener = listener
    }

    override fun setApiRightsListener(listener: ICurrencyDetailInteractor.ApiRightsListener) {
        this.apiRightsListener = listener
    }

    override fun requestData() {
        // The streams start only if payment information is allowed at this moment; a later change
        // only reaches apiRightsListener.
        if (apiRightPaymentInfo?.value == ApiRightsStateScheduler.State.ALLOWED) {
            subscribeToBalance(Account.MAIN)
            subscribeToBalance(Account.TRADING)
            subscribeToBalance(Account.DERIVATIVES)
            subscribeToBalance(Account.SPOT_RESERVED_MARGIN)
            subscribeToBalance(Account.FUTURES_RESERVED_MARGIN)
            subscribeToBalance(Account.ORDERS)
            subscribeToTransactionHistory()
        }
        // Both observers receive the current LiveData value right away if one is set.
        apiRightWithdraw?.observeForever(withdrawObserver)
        apiRightPaymentInfo?.observeForever(paymentInfoObserver)
        // A currency the repository cannot find is skipped without notice, while the results below
        // are passed on directly, on the calling thread.
        currencyRepository.getCurrency(currencyId)?.let { currencyListener?.onCurrencyFetch(it) }
        val exchangePairs = currencyRepository.getExchangePairs(currencyId)
        currencyListener?.onExchangePairsFetch(exchangePairs)
        val marginAvailability = currencyRepository.getMarginAvailability(currencyId)
        currencyListener?.onMarginEnabled(marginAvailability)
        val marginQuoteAvailability = currencyRepository.getMarginQuoteAvailability(currencyId)
        currencyListener?.onMarginForQuoteEnabled(marginQuoteAvailability)
    }

    /**
     * Unlike the converter, every listener is dropped here; clear keeps the container reusable for
     * a later requestData.
     */
    override fun onCleared() {
        accountListener = null
        currencyListener = null
        apiRightsListener = null
        compositeDisposable.clear()
        apiRightWithdraw?.removeObserver(withdrawObserver)
        apiRightPaymentInfo?.removeObserver(paymentInfoObserver)
    }

    /**
     * The account is captured so each balance callback says which account it came from; an error
     * ends only that account's stream.
     */
    private fun subscribeToBalance(account: Account) {
        val updateDisposable = balanceRepository.getBalanceUpdateObservable(account, currencyId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { balance -> accountListener?.onBalanceUpdate(account, balance) },
                { accountListener?.onError(it) }
            )
        compositeDisposable.add(updateDisposable)
    }

    /**
     * History errors go to the currency listener, not the account listener.
     */
    private fun subscribeToTransactionHistory() {
        val transactionsDisposable = currencyRepository.getTransactionHistory(currencyId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { transactions -> currencyListener?.onTransactionHistoryUpdate(transactions) },
                { currencyListener?.onError(it) }
            )
        compositeDisposable.add(transactionsDisposable)
    }
}
