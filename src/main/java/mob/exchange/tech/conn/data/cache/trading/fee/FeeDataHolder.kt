/*
 * Turns raw socket responses for spot and futures fees into BaseSocketResult values and exposes
 * them as two streams through FeeProvider. A caller passes an Observable of SocketResponse to
 * handleSpotFees or handleFuturesFees. Each response is checked for an error; otherwise Gson
 * parses its result into a list of Fee. The outcome goes to the matching relay. Consumers read
 * through getResultForSpotFees or getResultForFuturesFees. A PublishRelay replays nothing, so a
 * consumer sees only responses that arrive after it subscribes.
 */
package mob.exchange.tech.conn.data.cache.trading.fee

import com.google.gson.Gson
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import mob.exchange.tech.conn.data.cache.SocketDataHolder
import mob.exchange.tech.conn.data.network.sockets.dto.response.fee.Fee
import mob.exchange.tech.conn.domain.models.common.base_result.BaseSocketResult
import mob.exchange.tech.wss.response.SocketResponse

class FeeDataHolder : SocketDataHolder(), FeeProvider {

    /**
     * Fed only by handleSpotFees. A relay never completes or errors, so failures travel as result
     * values.
     */
    private val spotFeesRelay: PublishRelay<BaseSocketResult<List<Fee>>> = PublishRelay.create()

    private val futuresFeesRelay: PublishRelay<BaseSocketResult<List<Fee>>> = PublishRelay.create()



    /**
     * Returns the relay typed as a plain Observable, so callers can read results through this type
     * but cannot push them.
     */
    override fun getResultForSpotFees(): Observable<BaseSocketResult<List<Fee>>> {
        return spotFeesRelay
    }

    override fun getResultForFuturesFees(): Observable<BaseSocketResult<List<Fee>>> {
        return futuresFeesRelay
    }

    /**
     * Results go to spotFeesRelay.
     */
    fun handleSpotFees(spotFees: Observable<SocketResponse>) {
        // Each call adds another subscription to the inherited disposableBag, so calling it twice
        // feeds the relay from two sources.
        disposableBag.add(spotFees
            .subscribeOn(Schedulers.computation())
            .map<BaseSocketResult<List<Fee>>> { response: SocketResponse ->
                val id = response.id
                val result = response.result
                val error = response.error
                // A server error takes priority, and the result is not parsed at all.
                if (error != null) {
                    BaseSocketResult<List<Fee>> (
                        responseId = id,
                        error = error
                    )
                } else {
                    try {
                        // Creates a new Gson for each response. The type token keeps the Fee
                        // element type so the list is parsed into Fee objects.
                        val gson = Gson()
                        val json = gson.fromJson<List<Fee>?>(
                            result, SpotFeesTypeToken().type
                        )

                        // Gson returns null for an absent or JSON-null result, which is reported
                        // as an empty-result error.
                        if (json == null) {
                            BaseSocketResult(
                                error = BaseSocketResult.ResponseWithEmptyResultAndError,
                                responseId = id
                            )
                        } else {
                            BaseSocketResult (
                                responseId = id,
                                value = json
                            )
                        }
                    } catch (e: Exception) {
                        // A parse failure is wrapped with the response id instead of ending the
                        // stream.
                        BaseSocketResult<List<Fee>>(id, e)
                    }
                }
            }
            .subscribe(spotFeesRelay)
        )
    }

    /**
     * Follows the same flow as handleSpotFees, but results go to futuresFeesRelay and parsing uses
     * FuturesFeesTypeToken.
     */
    fun handleFuturesFees(futuresFees: Observable<SocketResponse>) {
        disposableBag.add(futuresFees
            .subscribeOn(Schedulers.computation())
            .map<BaseSocketResult<List<Fee>>> { response: SocketResponse ->
                val id = response.id
                val result = response.result
                val error = response.error
                if (error != null) {
                    BaseSocketResult<List<Fee>> (
                        responseId = id,
                        error = error
                    )
                } else {
                    try {
                        val gson = Gson()
                        val json = gson.fromJson<List<Fee>?>(
                            result, FuturesFeesTypeToken().type
                        )

                        if (json == null) {
                            BaseSocketResult(
                                error = BaseSocketResult.ResponseWithEmptyResultAndError,
                                responseId = id
                            )
                        } else {
                            BaseSocketResult (
                                responseId = id,
                                value = json
                            )
                        }
                    } catch (e: Exception) {
                        BaseSocketResult<List<Fee>>(id, e)
                    }
                }
            }
            .subscribe(futuresFeesRelay)
        )
    }


}
