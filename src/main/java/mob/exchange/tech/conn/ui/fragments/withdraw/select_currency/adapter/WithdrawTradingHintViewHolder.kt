/*
 * Fills the hint row with the derivatives hint when the item's flag is set and the trading account
 * hint otherwise, reading both strings through the view's context.
 */
package mob.exchange.tech.conn.ui.fragments.withdraw.select_currency.adapter

import android.view.View
import android.widget.TextView

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.ui.adapters.delagates.DelegateViewHolder

class WithdrawTradingHintViewHolder(view: View): DelegateViewHolder<WithdrawTradingHint>(view) {
    override fun onBind(item: WithdrawTradingHint) {
        itemView.apply {
            findViewById<TextView>(R.id.hint).text =
                if (item.isShowDerivatives) context.getString(R.string.withdraw_trading_derivatives_account_hint)
                else context.getString(R.string.withdraw_trading_account_hint)
        }
    }
}
