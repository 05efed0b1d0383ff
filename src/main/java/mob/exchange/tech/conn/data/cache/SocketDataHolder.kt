/*
 * Gives subclasses helpers that turn raw socket payloads into typed result wrappers and push them
 * to subscribers. handleIncomeResponse subscribes to a response stream, maps each item through
 * mapResponseTo and forwards it to a relay, keeping the subscription in the shared disposableBag.
 * The mapping helpers parse JSON with Gson through a reified type token and wrap parsing
 * exceptions as error results instead of throwing.
 */
package mob.exchange.tech.conn.data.cache

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jakewharton.rxrelay2.Relay

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import mob.exchange.tech.conn.domain.models.common.base_result.BaseMessageResult
import mob.exchange.tech.conn.domain.models.common.base_result.BaseSocketResult
import mob.exchange.tech.wss.response.SocketChannelMessage
import mob.exchange.tech.wss.response.SocketNotification
import mob.exchange.tech.wss.response.SocketResponse

/**Class SocketDataHolder parent class for other socket caches.*/
@Suppress("NOTHING_TO_INLINE")
open class SocketDataHolder {

    /**
     * Collects the subscriptions made by handleIncomeResponse so they can be disposed together.
     */
    protected val disposableBag = CompositeDisposable()

    /**Income response handle.
     *@param incomeObservable [SocketResponse] observable from socket manager.
     *@param targetRelay [Relay] relay for subscribers.
     */
    protected inline fun <reified T> handleIncomeResponse(incomeObservable: Observable<SocketResponse>,
                                                          targetRelay: Relay<BaseSocketResult<T>>) {
        // subscribeOn moves the upstream work and the mapping onto computation threads, so the
        // relay receives results on those threads.
        disposableBag.add(incomeObservable
                .subscribeOn(Schedulers.computation())
                .map { mapResponseTo<T>(it) }
                .subscribe(targetRelay::accept))
    }

    protected inline fun <reified T> mapResponseTo(response: SocketResponse): BaseSocketResult<T> {
        val messageId = response.id
        val responseError = response.error
        // A server error wins over any result, and the result is then not parsed at all.
        return if (responseError != null) {
            BaseSocketResult(messageId, responseError)
        } else {
            try {
                // The anonymous TypeToken subclass captures the reified T, so generic types such
                // as a list of items keep their element type.
                val data: T? = Gson().fromJson(response.result, object: TypeToken<T?>(){}.type)
                // A missing result or a JSON null parses to null, which is reported as an
                // empty-result error carrying the message id.
                if (data == null)
                    BaseSocketResult(error = BaseSocketResult.ResponseWithEmptyResultAndError, responseId = messageId)
                else
                    BaseSocketResult(messageId, data)
            } catch (error: Exception) {
                // A parse failure becomes an error result that keeps the message id.
                BaseSocketResult(messageId, error = error)
            }
        }
    }

    protected inline fun <reified T> mapNotificationTo(notification: SocketNotification): BaseSocketResult<T> {
        return try {
            val data: T? = Gson().fromJson(notification.params, object: TypeToken<T?>(){}.type)
            // Unlike responses, a null value here is passed on as is, not turned into an error.
            BaseSocketResult(value = data)
        } catch (e: Exception) {
            BaseSocketResult(notification.method, e)
        }
    }

    protected inline fun <reified T> mapMessageTo(message: SocketChannelMessage): BaseMessageResult<T> {
        return try {
            val data: T? = Gson().fromJson(message.data, object: TypeToken<T?>(){}.type)
            // The three fields are parsed independently as T, and a failure in any one discards
            // all three.
            val snapshot: T? = Gson().fromJson(message.snapshot, object: TypeToken<T?>(){}.type)
            val update: T? = Gson().fromJson(message.update, object: TypeToken<T?>(){}.type)
            BaseMessageResult(responseId = message.channel, data = data,
                    snapshot = snapshot, update = update)
        } catch (e: Exception) {
            BaseMessageResult(message.channel, e)
        }
    }
}
