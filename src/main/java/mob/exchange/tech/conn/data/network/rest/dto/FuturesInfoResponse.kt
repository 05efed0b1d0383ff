/*
 * Turns a websocket futures update into a typed snapshot, keeping prices, rates and open interest
 * as nullable Doubles and wrapping the two time values in Date objects.
 */
package mob.exchange.tech.conn.data.network.rest.dto

import java.util.Date
import mob.exchange.tech.conn.data.network.sockets.dto.response.futuresInfo.FuturesInfoWS

class FuturesInfoResponse(
    val contractType: String,
    val markPrice: Double?,
    val indexPrice: Double?,
    val fundingRate: Double?,
    val openInterest: Double?,
    val nextFundingTime: Date,
    val timestamp: Date
) {
    companion object {
        /**
         * Copies each numeric field unchanged, so a null price or rate stays null; only the two
         * times pass through the Date constructor.
         */
        fun fromFuturesInfoWs(infoWS: FuturesInfoWS): FuturesInfoResponse {
            return FuturesInfoResponse(
                infoWS.contractType,
                infoWS.markPrice,
                infoWS.indexPrice,
                infoWS.fundingRate,
                infoWS.openInterest,
                Date(infoWS.nextFundingTime),
                Date(infoWS.timestamp),
            )
        }
    }
}
