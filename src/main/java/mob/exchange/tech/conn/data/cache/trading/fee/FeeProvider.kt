/*
 * Read side of the fee data: separate streams of parsed spot and futures fee results, each
 * carrying either a list or an error.
 */
package mob.exchange.tech.conn.data.cache.trading.fee

import io.reactivex.Observable
import mob.exchange.tech.conn.data.network.sockets.dto.response.fee.Fee
import mob.exchange.tech.conn.domain.models.common.base_result.BaseSocketResult

interface FeeProvider {

    fun getResultForSpotFees(): Observable<BaseSocketResult<List<Fee>>>

    fun getResultForFuturesFees(): Observable<BaseSocketResult<List<Fee>>>

}
