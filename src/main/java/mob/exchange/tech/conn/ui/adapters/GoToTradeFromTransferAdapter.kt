/*
 * Shows the same rows as GoToTradeAdapter, but inflates them from the transfer-specific item
 * layout.
 */
package mob.exchange.tech.conn.ui.adapters

import android.content.Context
import mob.exchange.tech.conn.R

class GoToTradeFromTransferAdapter(
    context: Context
) : GoToTradeAdapter(context) {
    override var itemLayoutId: Int? = R.layout.go_to_trade_item_from_transfer
}
