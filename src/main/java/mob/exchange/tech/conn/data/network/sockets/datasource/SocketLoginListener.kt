/*
 * Turns login responses from the margin socket stream into Boolean results published through
 * loginResult. Each response is staged in marginResult and then emitted on a relay. If nobody is
 * subscribed at that moment, the value is also kept in unclaimed and handed once to the next
 * subscriber.
 */
package mob.exchange.tech.conn.data.network.sockets.datasource

import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.atomic.AtomicReference
import mob.exchange.tech.wss.response.SocketResponse

class SocketLoginListener {

    private val loginRelay: PublishRelay<Boolean> = PublishRelay.create()
    /**
     * Holds a result until updateLoginResult forwards it, then resets to null.
     */
    private val marginResult: AtomicReference<Boolean?> = AtomicReference(null)
    private val disposable = CompositeDisposable()

    /** A result that came while nobody listened (a local server can answer before the caller subscribes); the next subscriber takes it. */
    private var unclaimed: Boolean? = null

    /**
     * Defer runs the check at subscription time. A subscriber that claims an unclaimed value gets
     * only that value and then completes. Otherwise it follows the live relay.
     */
    val loginResult: Observable<Boolean>
        get() = Observable.defer { synchronized(this) { unclaimed?.also { unclaimed = null } }?.let { Observable.just(it) } ?: loginRelay }

    fun onDestroy() {
        disposable.clear()
    }

    fun linkWithMarginLogin(observable: Observable<SocketResponse>) {
        disposable.add(
            observable.subscribe({
                // Only a result whose string is exactly "true" counts as success; a missing result
                // counts as failure.
                marginResult.set(it.result?.asString == "true")
                updateLoginResult()
            }, {
                // An error reports failure and ends this subscription, so later responses from the
                // stream are not seen.
                marginResult.set(false)
                updateLoginResult()
            })
        )
    }

    private fun updateLoginResult() {
        val loginResult = marginResult.get()
        loginResult?.let {
            marginResult.set(null)
            // The relay drops values that have no observers, so the value is kept here only in
            // that case.
            synchronized(this) { if (!loginRelay.hasObservers()) unclaimed = it }
            loginRelay.accept(it)
        }
    }
}
