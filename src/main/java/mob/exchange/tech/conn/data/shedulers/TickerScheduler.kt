/*
 * Refreshes the public ticker snapshot every three seconds on a daemon Timer thread, storing each
 * result in PublicData and sending errors to ErrorWrapper. One activity hash code is kept as
 * owner: the latest subscriber takes ownership, and only a dispose call with that same hash code
 * stops the timer.
 */
package mob.exchange.tech.conn.data.shedulers

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.Timer
import java.util.TimerTask
import mob.exchange.tech.conn.data.cache.pub.PublicData
import mob.exchange.tech.conn.ui.App
import mob.exchange.tech.conn.utils.ErrorWrapper
import mob.exchange.tech.conn.utils.extensions.keptWhileRunningIn

object TickerScheduler {

    private var disposable = CompositeDisposable()
    private var timer: Timer? = null
    private var subscribedActivityHashCode: Int? = null

    fun subscribeToTickerUpdate(activityHashCode: Int) {
        subscribedActivityHashCode = activityHashCode
        // Later calls only take ownership, and the running timer keeps going.
        if (timer == null) {
            disposable = CompositeDisposable()
            timer = Timer("ticker", true)
            // ONE_MINUTE / 20 is 3000 ms, and the first request runs immediately.
            timer?.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    requestTickers()
                }
            }, 0, ONE_MINUTE / 20)
        }
    }

    fun dispose(activityHashCode: Int) {
        if (subscribedActivityHashCode == activityHashCode) {
            disposable.dispose()
            timer?.cancel()
            // A cancelled Timer cannot be rescheduled, so it is nulled and the next subscription
            // builds a new one.
            timer?.purge()
            timer = null
        }
    }

    private fun requestTickers() {
        val observable = App.api.getTicker()
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.computation())
            .keptWhileRunningIn(disposable)

        observable.subscribeBy(
            onError = { ErrorWrapper.onError(it) },
            onNext = PublicData::setTickersSnapshot
        )
    }
}
