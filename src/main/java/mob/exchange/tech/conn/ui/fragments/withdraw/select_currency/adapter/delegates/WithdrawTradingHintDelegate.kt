/*
 * Handles WithdrawTradingHint entries by naming the item_withdraw_currency_info layout and
 * wrapping each inflated view in a WithdrawTradingHintViewHolder.
 */
package mob.exchange.tech.conn.ui.fragments.withdraw.select_currency.adapter.delegates

import android.view.View
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.ui.adapters.delagates.Delegate
import mob.exchange.tech.conn.ui.fragments.withdraw.select_currency.adapter.WithdrawTradingHint
import mob.exchange.tech.conn.ui.fragments.withdraw.select_currency.adapter.WithdrawTradingHintViewHolder

class WithdrawTradingHintDelegate : Delegate<WithdrawTradingHint>(WithdrawTradingHint::class.java) {

    override val layout = R.layout.item_withdraw_currency_info

    /**
     * The return type is narrowed to the concrete holder, a covariant override, so callers get it
     * without a cast.
     */
    override fun onCreateViewHolder(view: View): WithdrawTradingHintViewHolder {
        return WithdrawTradingHintViewHolder(view)
    }
}
