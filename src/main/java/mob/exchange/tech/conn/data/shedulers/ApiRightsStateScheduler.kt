/*
 * Tracks whether the API key holds four rights by probing, once a minute, an endpoint that needs
 * each right and reading a 403 failure as denied. Each right has its own MutableLiveData in
 * accessKeys, and accessRightsObservable merges them into one stream of (right, state) pairs.
 * start schedules the probes on one background thread, reset marks every right allowed and stops
 * polling, and cancel only stops it. The getters read each right's current value.
 */
package mob.exchange.tech.conn.data.shedulers

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import mob.exchange.tech.conn.ui.App
import timber.log.Timber

object ApiRightsStateScheduler {

    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    private var task: ScheduledFuture<*>? = null
    private var compositeDisposable = CompositeDisposable()

    /**
     * init fills one entry per ApiRights value, so the !! lookups there find a value.
     */
    val accessKeys = HashMap<ApiRights, MutableLiveData<State>>()
    /**
     * Emits the latest change of any single right, tagged with which right changed.
     */
    var accessRightsObservable = MediatorLiveData<Pair<ApiRights, State>>()

    init {
        accessKeys[ApiRights.PLACE_CANCEL_ORDERS] = MutableLiveData()
        accessKeys[ApiRights.WITHDRAW] = MutableLiveData()
        accessKeys[ApiRights.PAYMENT_INFORMATION] = MutableLiveData()
        accessKeys[ApiRights.HISTORY] = MutableLiveData()
        // Sets every right to ALLOWED before the sources are attached; setValue requires the main
        // thread, so this object must first be touched there.
        reset()
        // The mediator forwards a source only while it has an active observer, and null values are
        // skipped.
        accessRightsObservable.addSource(accessKeys[ApiRights.PLACE_CANCEL_ORDERS]!!) {
            it?.let {
                accessRightsObservable.value = Pair(ApiRights.PLACE_CANCEL_ORDERS, it)
            }
        }

        accessRightsObservable.addSource(accessKeys[ApiRights.WITHDRAW]!!) {
            it?.let {
                accessRightsObservable.value = Pair(ApiRights.WITHDRAW, it)
            }
        }

        accessRightsObservable.addSource(accessKeys[ApiRights.PAYMENT_INFORMATION]!!) {
            it?.let {
                accessRightsObservable.value = Pair(ApiRights.PAYMENT_INFORMATION, it)
            }
        }

        accessRightsObservable.addSource(accessKeys[ApiRights.HISTORY]!!) {
            it?.let {
                accessRightsObservable.value = Pair(ApiRights.HISTORY, it)
            }
        }
    }

    fun start(delay: Long = 0) {
        // Calls while a task is running are ignored, including any different delay.
        if (task == null || task?.isCancelled == true) {
            // A disposed CompositeDisposable rejects additions, so cancel requires a new one here.
            compositeDisposable = CompositeDisposable()
            // Both delay and ONE_MINUTE are milliseconds: start(5000) probes after five seconds,
            // then every 60000 ms.
            task = scheduler.scheduleAtFixedRate({
                // Clearing drops the last tick's probes from the container, so they do not
                // pile up.
                compositeDisposable.clear()
                compositeDisposable.add(checkOnHistoryAccess())
                compositeDisposable.add(checkOnPlaceCancelOrderAccess())
                compositeDisposable.add(checkOnPaymentInformationAccess())
                compositeDisposable.add(checkOnWithdrawAccess())
            }, delay, ONE_MINUTE, TimeUnit.MILLISECONDS)
        }
    }

    fun reset() {
        accessKeys.values.forEach {
            it.value = State.ALLOWED
        }

        // Because reset also cancels, start must be called again to resume probing.
        cancel()
    }

    fun cancel() {
        // cancel(true) interrupts a tick in progress, and disposing stops in-flight probes from
        // posting results.
        task?.cancel(true)
        compositeDisposable.dispose()
    }

    val history: State?
        get() = accessKeys[ApiRights.HISTORY]?.value

    val placeCancelOrder: State?
        get() = accessKeys[ApiRights.PLACE_CANCEL_ORDERS]?.value

    val paymentInformation: State?
        get() = accessKeys[ApiRights.PAYMENT_INFORMATION]?.value

    val withdraw: State?
        get() = accessKeys[ApiRights.WITHDRAW]?.value

    enum class State {
        ALLOWED, DENIED
    }

    enum class ApiRights {
        PLACE_CANCEL_ORDERS,
        WITHDRAW,
        PAYMENT_INFORMATION,
        HISTORY
    }

    // Each check probes an endpoint needing the right; the result only matters for its error code
    private fun checkOnWithdrawAccess() =
        App.api.withdrawRx("BTC", 0.0, "", null, null)
            .subscribeOn(Schedulers.io())
            .subscribe({
                // Any success counts as allowed; postValue is used because, with no observeOn,
                // this callback runs on an io thread.
                accessKeys[ApiRights.WITHDRAW]?.postValue(State.ALLOWED)
            }, {
                accessKeys[ApiRights.WITHDRAW]?.postValue(getState(it))
            })

    private fun checkOnPaymentInformationAccess() = App.api.getTransactionHistory(null, 1)
        .subscribeOn(Schedulers.io())
        .subscribe({
            accessKeys[ApiRights.PAYMENT_INFORMATION]?.postValue(State.ALLOWED)
        }, {
            accessKeys[ApiRights.PAYMENT_INFORMATION]?.postValue(getState(it))
            Timber.e(it)
        })

    private fun checkOnPlaceCancelOrderAccess() =
        App.api.cancelOrder("checkFakeClientOrderId")
            .subscribeOn(Schedulers.io())
            .subscribe({
                accessKeys[ApiRights.PLACE_CANCEL_ORDERS]?.postValue(State.ALLOWED)
            }, {
                accessKeys[ApiRights.PLACE_CANCEL_ORDERS]?.postValue(getState(it))
            })

    private fun checkOnHistoryAccess() =
        App.api.getActiveSpotOrders("")
            .subscribeOn(Schedulers.io())
            .subscribe({
                accessKeys[ApiRights.HISTORY]?.postValue(State.ALLOWED)
            }, {
                accessKeys[ApiRights.HISTORY]?.postValue(getState(it))
            })

    // Only a 403 response counts as a missing right; any other error leaves it allowed
    @Synchronized
    private fun getState(throwable: Throwable): State {
        // A message containing "HTTP 403" gives DENIED, while a timeout, "HTTP 400" or a null
        // message gives ALLOWED.
        return if (throwable.message?.contains("403") == true) State.DENIED
        else State.ALLOWED
    }
}
