/*
 * Supplies trading configuration per symbol from two in-memory maps keyed by symbol. The futures
 * map is filled from the futures config endpoint and serves symbols that Formatter.isPerp accepts;
 * the margin map is filled from the margin config endpoint and serves all other symbols. Single
 * lookups answer from the matching map, or fetch that whole list, replace the map and pick the
 * requested entry. getConfigs checks a set of symbols, fetches only the list that has an uncached
 * symbol, then stores both maps and returns them merged.
 */
package mob.exchange.tech.conn.data.repository.trading.config

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import mob.exchange.tech.conn.data.network.rest.datasource.API
import mob.exchange.tech.conn.data.network.rest.dto.ConfigResponse
import mob.exchange.tech.conn.utils.Formatter

class ConfigRepository(private val api: API) : IConfigRepository {

    /**
     * Each map starts empty and is only ever swapped for a freshly built map after a fetch, never
     * changed in place.
     */
    private var marginConfig: Map<String, ConfigResponse> = emptyMap()
    private var futuresConfig: Map<String, ConfigResponse> = emptyMap()

    /**
     * Reads only the in-memory maps and never starts a request; it returns null until a fetch has
     * stored the symbol.
     */
    override fun getCachedConfig(symbolId: String): ConfigResponse? {
        return if (Formatter.isPerp(symbolId)) {
            futuresConfig[symbolId]
        } else {
            marginConfig[symbolId]
        }
    }

    override fun getConfig(symbolId: String): Single<ConfigResponse> {
        return if (Formatter.isPerp(symbolId))
            getFuturesConfig(symbolId)
        else
            getMarginConfig(symbolId)
    }

    @Suppress("UNCHECKED_CAST")
    override fun getConfigs(symbols: Set<String>): Observable<Map<String, ConfigResponse>> {
        // One uncached symbol is enough to refetch the whole list of its kind. For example, if the
        // only uncached symbol is one that Formatter.isPerp accepts, only the futures list is
        // requested and the current marginConfig is reused.
        var needToRequestMargin = false
        var needToRequestFutures = false
        symbols.forEach {
            if (Formatter.isPerp(it)) {
                if (!futuresConfig.containsKey(it)) {
                    needToRequestFutures = true
                }
            } else {
                if (!marginConfig.containsKey(it)) {
                    needToRequestMargin = true
                }
            }
        }
        val marginRequest = if (needToRequestMargin) api.getMarginConfig()
            .map {map ->
                val margin = mutableMapOf<String, ConfigResponse>()
                // Indexes the response list by symbol; if a symbol appears twice, the later entry
                // wins.
                map.config.forEach { margin[it.symbol] = it }
                margin
            } as Single<Map<String, ConfigResponse>>
        else Single.just(marginConfig)
        val futuresRequest = if (needToRequestFutures) api.getFuturesConfig()
            .map {map ->
                val futures = mutableMapOf<String, ConfigResponse>()
                map.config.forEach { futures[it.symbol] = it }
                futures
            } else Single.just(futuresConfig)
        // Both sources are Singles, so combineLatest emits exactly once, after both have produced
        // their map.
        return Observable.combineLatest(
            marginRequest.toObservable(),
            futuresRequest.toObservable(),
            { margin, futures -> Pair(margin, futures) })
            .map {
                val (margin, futures) = it
                // Both fields are replaced here, so a fetched list overwrites the previous map
                // completely.
                marginConfig = margin
                futuresConfig = futures
                // Map addition lets a futures entry override a margin entry that has the same
                // symbol key.
                return@map margin + futures
            }
            .subscribeOn(Schedulers.io()) as Observable<Map<String, ConfigResponse>>
    }

    private fun getMarginConfig(symbolId: String): Single<ConfigResponse> {
        return if (marginConfig.containsKey(symbolId)) {
            Single.just(marginConfig[symbolId])
        } else {
            api.getMarginConfig()
                .subscribeOn(Schedulers.io())
                .map {
                    val  config = mutableMapOf<String, ConfigResponse>()
                    it.config.forEach { config[it.symbol] = it }
                    marginConfig = config
                    // If the fetched list lacks the symbol, the mapper returns null, which RxJava
                    // 2 reports as an error on the Single.
                    return@map config[symbolId]
                }
        }
    }

    private fun getFuturesConfig(symbolId: String): Single<ConfigResponse> {
        return if (futuresConfig.containsKey(symbolId)) {
            Single.just(futuresConfig[symbolId])
        } else {
            api.getFuturesConfig()
                .subscribeOn(Schedulers.io())
                .map {
                    val  config = mutableMapOf<String, ConfigResponse>()
                    it.config.forEach { config[it.symbol] = it }
                    // Same pattern as the margin path: the whole futures map is replaced before
                    // the requested entry is picked.
                    futuresConfig = config
                    return@map config[symbolId]
                }
        }
    }
}
