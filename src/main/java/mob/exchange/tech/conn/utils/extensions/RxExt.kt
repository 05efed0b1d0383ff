package mob.exchange.tech.conn.utils.extensions

import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs action for the first item of each subscription only, when enabled; items still flow on.
 */
fun <T> Flowable<T>.doOnFirst(enabled: Boolean, action: (T) -> Unit): Flowable<T> {
    if (!enabled) return this
    return Flowable.defer {
        // The flag is made inside defer, so every subscription runs action on its own first item.
        val first = AtomicBoolean(true)
        doOnNext { if (first.compareAndSet(true, false)) action(it) }
    }
}

/**
 * Keeps each subscription in composite while it runs and takes it out when it ends, so a timer's
 * finished requests do not pile up there; disposing composite still stops a running one.
 */
fun <T> Observable<T>.keptWhileRunningIn(composite: CompositeDisposable?): Observable<T> =
    Observable.defer {
        // Kept per subscription, so doFinally takes out exactly what this subscription added;
        // delete removes it without disposing it.
        var request: Disposable? = null
        doOnSubscribe {
            request = it
            composite?.add(it)
        }.doFinally { request?.let { composite?.delete(it) } }
    }
