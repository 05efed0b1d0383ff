/*
 * Polls the active spot orders for one symbol every five seconds on a single background thread and
 * publishes whether any exist through hasActiveOrders. subscribeOnActiveOrders starts polling
 * once, and cancel stops the task and disposes pending requests, after which subscribing again
 * starts afresh.
 */
package mob.exchange.tech.conn.data.shedulers

import androidx.lifecycle.MutableLiveData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import mob.exchange.tech.conn.ui.App
import mob.exchange.tech.conn.utils.extensions.keptWhileRunningIn

object ActiveOrderScheduler {
    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    private var task: ScheduledFuture<*>? = null
    private var compositeDisposable = CompositeDisposable()

    val hasActiveOrders = MutableLiveData<Boolean>()

    fun subscribeOnActiveOrders(symbol: String) {

        // A call while a task is running is ignored, so the symbol from the first call stays in
        // use until cancel.
        if (task == null || task?.isCancelled == true) {
            // A disposed CompositeDisposable rejects new additions, so a fresh one is needed after
            // cancel.
            compositeDisposable = CompositeDisposable()
            task = scheduler.scheduleAtFixedRate({
                App.api.getActiveSpotOrders(symbol)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .keptWhileRunningIn(compositeDisposable)
                    .subscribe({
                        // Null and an empty list both give false, and an error leaves the last
                        // value in place.
                        hasActiveOrders.postValue(!it.isNullOrEmpty())
                    }, {})
            }, 0, 5, TimeUnit.SECONDS)
        }
    }

    fun cancel() {
        task?.cancel(true)
        compositeDisposable.dispose()
    }
}
