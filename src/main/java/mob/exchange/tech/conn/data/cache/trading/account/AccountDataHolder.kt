/*
 * Keeps a cache of margin accounts keyed by symbol, fed by socket streams, and republishes it and
 * per-request results through Rx relays. Snapshot streams replace the cache and report streams
 * upsert one account. Both push the whole map to a BehaviorRelay, so late subscribers get the
 * latest state, and errors are pushed alongside the unchanged cache. Request-response streams go
 * to PublishRelays and never touch the cache. Each handler subscribes on the computation scheduler
 * and adds its subscription to disposableBag; restore empties the cache.
 */
package mob.exchange.tech.conn.data.cache.trading.account

import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.ConcurrentHashMap
import mob.exchange.tech.conn.data.cache.SocketDataHolder
import mob.exchange.tech.conn.data.network.sockets.dto.response.margin.Account
import mob.exchange.tech.conn.domain.models.common.base_result.BaseSocketResult
import mob.exchange.tech.wss.response.SocketNotification
import mob.exchange.tech.wss.response.SocketResponse

class AccountDataHolder : SocketDataHolder(), AccountProvider {

    /**
     * Concurrent map because the snapshot and report handlers run on computation threads and may
     * write at the same time as readers.
     */
    private val accountsById = ConcurrentHashMap<String, Account>()
    /**
     * Emits the live accountsById instance, not a copy, so a subscriber holding an earlier
     * emission sees later changes; it replays the latest value to new subscribers.
     */
    private val accountObservableRelay = BehaviorRelay.create<BaseSocketResult<Map<String, Account>>>()

    /**
     * One PublishRelay per request type; a result reaches only subscribers present when it is
     * emitted.
     */
    private val resultSubscriptionRelay = PublishRelay.create<BaseSocketResult<Boolean>>()
    private val resultForAccountSettingRelay = PublishRelay.create<BaseSocketResult<Account>>()
    private val resultForAccountGettingRelay = PublishRelay.create<BaseSocketResult<Map<String, Account>>>()
    private val resultForPositionClosingRelay = PublishRelay.create<BaseSocketResult<Account>>()

    /**
     * Returns the mutable cache itself, typed as a read-only Map, so callers see updates as they
     * happen.
     */
    override fun getAccounts(): Map<String, Account> = accountsById

    override fun getAccountsObservable(): Observable<BaseSocketResult<Map<String, Account>>> = accountObservableRelay

    override fun getResultForSubscription(): Observable<BaseSocketResult<Boolean>> = resultSubscriptionRelay

    override fun getResultForAccountSetting(): Observable<BaseSocketResult<Account>> = resultForAccountSettingRelay

    override fun getResultForAccountGetting(): Observable<BaseSocketResult<Map<String, Account>>> = resultForAccountGettingRelay

    override fun getResultForPositionClosing(): Observable<BaseSocketResult<Account>> = resultForPositionClosingRelay


    // A snapshot replaces the whole cached account set.
    fun handleSnapshot(snapshot: Observable<SocketNotification>) {
        disposableBag.add(
            snapshot.subscribeOn(Schedulers.computation())
                    .map { mapNotificationTo<ArrayList<Account>>(it) }
                    .subscribe {
                        // Clear then refill: a cache of {C} and a snapshot [A, B] give {A, B}; if
                        // two entries share a symbol, the later one wins.
                        if (it.value != null) {
                            accountsById.clear()
                            it.value!!.forEach { account -> accountsById[account.symbol] = account }
                            accountObservableRelay.accept(BaseSocketResult(accountsById))
                        }
                        // An error does not clear the cache; the current map is re-emitted with
                        // the error, and a result carrying both value and error causes two
                        // emissions.
                        if (it.error != null) {
                            accountObservableRelay.accept(BaseSocketResult(accountsById, it.error))
                        }
                    }
        )
    }

    // A report updates a single account in the cache.
    fun handleReport(report: Observable<SocketNotification>) {
        disposableBag.add(
            report.subscribeOn(Schedulers.computation())
                .map { mapNotificationTo<Account>(it) }
                .subscribe {
                    if (it.value != null) {
                        // Upsert: a report for an unknown symbol adds it, and a known symbol is
                        // replaced; nothing is removed here.
                        accountsById[it.value!!.symbol] = it.value!!
                        accountObservableRelay.accept(BaseSocketResult(accountsById))
                    }
                    if (it.error != null) {
                        accountObservableRelay.accept(BaseSocketResult(accountsById, it.error))
                    }
                }
        )
    }

    fun handleSubscriptionResult(subscriptionMethod: Observable<SocketResponse>) {
        handleIncomeResponse<Boolean>(subscriptionMethod, resultSubscriptionRelay)
    }

    /**
     * Result of a one-off account fetch: it is converted to a map keyed by symbol but not written
     * into accountsById.
     */
    fun handleAccountGetting(accountGettingMethod: Observable<SocketResponse>) {
        disposableBag.add(
                accountGettingMethod.subscribeOn(Schedulers.computation())
                        .map { mapResponseTo<ArrayList<Account>>(it) }
                        .subscribe {
                            if (it.value != null) {
                                BaseSocketResult(it.responseId ?: "", it.value!!.map { account -> account.symbol to account }.toMap())
                                // A missing responseId is sent as an empty string; toMap keeps the
                                // last account for any repeated symbol.
                                resultForAccountGettingRelay.accept(
                                        BaseSocketResult(
                                                it.responseId ?: "",
                                                it.value!!.map { account -> account.symbol to account }.toMap()
                                        ))
                            }
                            if (it.error != null) {
                                // The error result carries a null value, so subscribers must check
                                // error before reading the value.
                                resultForAccountGettingRelay.accept(
                                        BaseSocketResult(
                                                null,
                                                it.error,
                                                it.responseId ?: ""
                                        ))
                            }
                        }
        )
    }

    fun handleAccountSetting(accountSettingMethod: Observable<SocketResponse>) {
        handleIncomeResponse<Account>(accountSettingMethod, resultForAccountSettingRelay)
    }

    fun handlePositionClosing(positionClosingMethod: Observable<SocketResponse>) {
        handleIncomeResponse<Account>(positionClosingMethod, resultForPositionClosingRelay)
    }


    /**
     * Emits a fresh empty map rather than accountsById, so the emitted instance is separate from
     * the cache.
     */
    fun restore() {
        accountsById.clear()
        accountObservableRelay.accept(BaseSocketResult(emptyMap()))
    }
}
