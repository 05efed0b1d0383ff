/*
 * Asks the trading socket for spot or futures fee lists and returns the first result that
 * TradingData publishes for that market. Each call sends a new request and then takes the first
 * emission its subscriber sees on the matching result stream, with no id tying that result to this
 * request. The single-symbol variants pick one fee out of that same list.
 */
package mob.exchange.tech.conn.data.repository.reports.order

import io.reactivex.Single
import mob.exchange.tech.conn.data.cache.trading.TradingData
import mob.exchange.tech.conn.data.network.sockets.datasource.trading.TradingSubscriptionManager
import mob.exchange.tech.conn.data.network.sockets.dto.response.fee.Fee

class FeeRepository : IFeeRepository {

    override fun getFuturesFees(): Single<List<Fee>> {
        TradingSubscriptionManager.getFuturesFees()

        // If the result stream completes without emitting, firstOrError fails the Single.
        return TradingData.getFeeData().getResultForFuturesFees().firstOrError().map {
            val fees: List<Fee>? = it.value
            if (fees != null) {
                fees
            } else {
                throw it.error?.throwable ?: Throwable("error while getting fees")
            }
        }
    }

    override fun getFuturesFee(symbolId: String): Single<Fee?> {
        TradingSubscriptionManager.getFuturesFees()

        return TradingData.getFeeData().getResultForFuturesFees().firstOrError().map {
            val fees: List<Fee>? = it.value
            if (fees != null) {
                // first throws NoSuchElementException when no fee has this symbol, and that
                // exception fails the Single instead of yielding null.
                fees.first {
                    it.symbol == symbolId
                }
            } else {
                // A missing fee list fails the Single with the reported error, or a generic one.
                throw it.error?.throwable ?: Throwable("error while getting fees")
            }
        }
    }

    override fun getSpotFees(): Single<List<Fee>> {
       TradingSubscriptionManager.getSpotFees()

        return TradingData.getFeeData().getResultForSpotFees().firstOrError().map {
            val fees: List<Fee>? = it.value
            if (fees != null) {
                fees
            } else {
                throw it.error?.throwable ?: Throwable("error while getting fees")
            }
        }
    }

    override fun getSpotFee(symbolId: String): Single<Fee?> {
        TradingSubscriptionManager.getSpotFees()

        return TradingData.getFeeData().getResultForSpotFees().firstOrError().map {
            val fees: List<Fee>? = it.value
            if (fees != null) {
                // Same lookup as the futures variant; an unknown symbol fails the Single rather
                // than returning null.
                fees.first {
                    it.symbol == symbolId
                }
            } else {
                throw it.error?.throwable ?: Throwable("error while getting fees")
            }
        }
    }
}
