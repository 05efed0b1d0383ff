/*
 * Defines the margin transfer contract: subscribe registers a Listener for one symbol, direction
 * flag and account type, and results come back through its state-update, error and success
 * callbacks.
 */
package mob.exchange.tech.conn.domain.interactors.margin.trasnfer

import mob.exchange.tech.conn.ui.fragments.margin.transfer.MarginAccountType
import mob.exchange.tech.conn.ui.fragments.margin.transfer.TransferMarginState

interface ITransferMarginInteractor {

    interface Listener {
        fun onStateUpdate(newState: TransferMarginState)
        fun onTransferError()
        fun onTransferSuccess()
    }

    fun subscribe(listener: Listener, symbol: String, isPlus: Boolean, type: MarginAccountType)
    fun unsubscribe()
    fun setAmount(amount: String = "")
    fun transfer(state: TransferMarginState)
}
