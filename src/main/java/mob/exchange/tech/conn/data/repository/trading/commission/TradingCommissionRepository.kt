/*
 * Resolves the trading fee for a symbol from one of three sources, tried in order: the shared
 * RXCache commission map, an API request when the user is logged in, or rates read from the cached
 * symbol data. Only the API path writes back, through RXCache.handleCommission, so later calls for
 * that symbol can be answered from the cache without a request.
 */
package mob.exchange.tech.conn.data.repository.trading.commission

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.data.network.rest.datasource.API
import mob.exchange.tech.conn.data.network.rest.dto.FeeResponse
import mob.exchange.tech.conn.data.storage.hawk.Settings
import mob.exchange.tech.conn.utils.ErrorWrapper
import mob.exchange.tech.conn.utils.Formatter

@Suppress("PrivatePropertyName")
class TradingCommissionRepository(private val api: API) :
    ICommissionRepository {

    companion object {
        private const val TYPE_FUTURES = "futures"
        private const val TYPE_SPOT = "spot"
    }

    override fun getCachedTradingCommission(symbolId: String): FeeResponse? {
        return RXCache.commissions[symbolId]
    }

    override fun getTradingCommission(symbolId: String): Single<FeeResponse> {
        // The request type is "futures" when Formatter.isPerp accepts the symbol and "spot"
        // otherwise.
        val type = if (Formatter.isPerp(symbolId)) TYPE_FUTURES else TYPE_SPOT
        val request =
            when {
                // A cache hit returns at once, with no login check and no network call.
                RXCache.commissions.containsKey(symbolId) -> Single.just(RXCache.commissions[symbolId])
                // When the user is not logged in, no request is made and the fallback from
                // getDefaultFee is returned.
                Settings.isLogin() ->
                    api.getTradingCommission(type, symbolId)
                        .subscribeOn(Schedulers.io())
                        .doOnSuccess {
                            RXCache.handleCommission(symbolId, it)
                        }.doOnError { ErrorWrapper.onError(it) }
                else -> Single.just(getDefaultFee(symbolId))
            }
        return request
    }

    /**
     * Builds the fallback fee from the symbol's take and provide liquidity rates in
     * RXCache.symbols; a missing take rate becomes an empty string.
     */
    private fun getDefaultFee(symbolId: String): FeeResponse {
        return FeeResponse(
            RXCache.symbols[symbolId]?.takeLiquidityRate ?: "",
            RXCache.symbols[symbolId]?.provideLiquidityRate.toString()
        )
    }
}
