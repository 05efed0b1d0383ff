/*
 * Contract for closing a margin position. A subscribed Listener hears success or failure for the
 * position passed to closePosition, while getCloseValues returns a pair of strings through its own
 * callback.
 */
package mob.exchange.tech.conn.domain.interactors.trading.position

import mob.exchange.tech.conn.domain.models.margin.MarginPositionFull

interface IClosePositionInteractor {

    interface Listener {
        fun onClosePosition(marginPosition: MarginPositionFull)
        fun onClosePositionError(error: Throwable, marginPosition: MarginPositionFull)
    }

    fun subscribe(listener: Listener)
    fun unsubscribe()
    fun closePosition(
        position: MarginPositionFull
    )

    fun getCloseValues(
        position: MarginPositionFull,
        onSuccess: (pair: Pair<String, String>) -> Unit
    )
}
