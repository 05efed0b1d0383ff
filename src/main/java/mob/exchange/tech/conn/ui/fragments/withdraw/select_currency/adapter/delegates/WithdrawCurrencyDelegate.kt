/*
 * Creates view holders for withdrawable currency rows from the item_withdraw_currency layout and
 * routes row taps to WithdrawClickListener, picking the main or trading callback from the bound
 * item's isMain flag.
 */
package mob.exchange.tech.conn.ui.fragments.withdraw.select_currency.adapter.delegates

import android.view.View
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.ui.adapters.delagates.Delegate
import mob.exchange.tech.conn.ui.adapters.delagates.DelegateViewHolder
import mob.exchange.tech.conn.ui.fragments.withdraw.select_currency.adapter.WithdrawClickListener
import mob.exchange.tech.conn.ui.fragments.withdraw.select_currency.adapter.WithdrawCurrencyItem
import mob.exchange.tech.conn.ui.fragments.withdraw.select_currency.adapter.WithdrawCurrencyViewHolder

class WithdrawCurrencyDelegate(val listener: WithdrawClickListener) : Delegate<WithdrawCurrencyItem>(WithdrawCurrencyItem::class.java) {

    override val layout = R.layout.item_withdraw_currency

    override fun onCreateViewHolder(view: View): DelegateViewHolder<WithdrawCurrencyItem> {
        val holder = WithdrawCurrencyViewHolder(view)
        // Registered once per holder at creation, it reads holder.item at tap time, so a recycled
        // row reports the currency bound now rather than the first one shown.
        holder.itemView.setOnClickListener {
            // Fails fast when the holder has not been bound to an item yet
            holder.item as WithdrawCurrencyItem
            val item = holder.item
            if (item != null) {
                when {
                    item.isMain -> listener.onMainIsClicked(item.currency)
                    else -> listener.onTradingIsClicked(item.currency)
                }
            }

        }
        return holder
    }
}
