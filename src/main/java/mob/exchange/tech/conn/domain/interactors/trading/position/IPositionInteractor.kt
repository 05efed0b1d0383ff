/*
 * Contract for watching a symbol's margin position: subscribe registers a Listener for changed
 * positions, and unsubscribe stops it.
 */
package mob.exchange.tech.conn.domain.interactors.trading.position

import mob.exchange.tech.conn.domain.models.margin.MarginPositionFull

interface IPositionInteractor {

    interface Listener {

        fun onPositionChanged(position: MarginPositionFull)
    }

    fun subscribe(symbolId: String, listener: Listener)

    fun unsubscribe()
}
