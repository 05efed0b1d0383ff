/*
 * Contract for streaming lists of margin pairs from spot, futures or both account sets to a
 * listener, with errors reported separately.
 */
package mob.exchange.tech.conn.domain.interactors.margin.select

import mob.exchange.tech.conn.domain.models.margin.MarginPair

interface IMarginPairsInteractor {

    fun subscribeToSpotMargin(listener: Listener)

    fun subscribeToFuturesMargin(listener: Listener)

    fun subscribeToAllMargin(listener: Listener)

    fun unsubscribe()

    interface Listener {

        fun onMarginPairsUpdate(marginPairs: List<MarginPair>)

        fun onUpdateError(error: Throwable)
    }
}
