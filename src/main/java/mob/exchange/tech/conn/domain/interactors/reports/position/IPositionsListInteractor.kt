/*
 * Contract for streaming margin positions of one trade type to a listener, which gets full
 * position lists or errors until unsubscribe is called.
 */
package mob.exchange.tech.conn.domain.interactors.reports.position

import mob.exchange.tech.conn.domain.models.margin.MarginPositionFull
import mob.exchange.tech.conn.ui.fragments.reports.filter.FilterData

interface IPositionsListInteractor {

    fun subscribe(type: FilterData.Trades = FilterData.Trades.MARGIN, listener: Listener)

    fun unsubscribe()

    interface Listener {

        fun onPositionsUpdate(marginPositions: List<MarginPositionFull>)

        fun onPositionsUpdateError(error: Throwable)
    }
}
