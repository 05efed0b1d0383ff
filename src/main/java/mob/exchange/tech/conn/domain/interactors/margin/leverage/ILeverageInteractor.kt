/*
 * Contract for picking a margin account type and symbol, watching that account through a listener,
 * and requesting leverage changes.
 */
package mob.exchange.tech.conn.domain.interactors.margin.leverage

import mob.exchange.tech.conn.data.network.sockets.dto.response.margin.Account
import mob.exchange.tech.conn.ui.fragments.margin.transfer.MarginAccountType

interface ILeverageInteractor {

    fun setType(type: MarginAccountType)

    fun setSymbolId(symbolId: String)

    fun subscribe()
    fun unsubscribe()

    fun setListener(listener: Listener?)

    fun changeLeverage(leverage: Int)

    /**
     * Targets the given symbol rather than the one stored by setSymbolId.
     */
    fun changeLeverage(symbolId: String, leverage: Int)

    interface Listener {

        fun onMarginAccountUpdate(marginAccount: Account?)
    }
}
