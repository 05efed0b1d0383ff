/*
 * Contract for spot and futures trading fees: one symbol's fee, which may be null, or the full
 * list.
 */
package mob.exchange.tech.conn.data.repository.reports.order

import io.reactivex.Single
import mob.exchange.tech.conn.data.network.sockets.dto.response.fee.Fee

interface IFeeRepository {

    fun getSpotFee(symbolId: String): Single<Fee?>

    fun getFuturesFee(symbolId: String): Single<Fee?>

    fun getSpotFees(): Single<List<Fee>>

    fun getFuturesFees(): Single<List<Fee>>
}
