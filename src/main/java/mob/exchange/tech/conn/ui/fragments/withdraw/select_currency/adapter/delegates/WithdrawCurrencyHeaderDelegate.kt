/*
 * Handles WithdrawHeader entries of the withdraw currency list by naming the
 * header_withdraw_currency layout and wrapping each inflated view in a WithdrawHeaderViewHolder.
 */
package mob.exchange.tech.conn.ui.fragments.withdraw.select_currency.adapter.delegates

import android.view.View
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.ui.adapters.delagates.Delegate
import mob.exchange.tech.conn.ui.adapters.delagates.DelegateViewHolder
import mob.exchange.tech.conn.ui.fragments.withdraw.select_currency.adapter.WithdrawHeader
import mob.exchange.tech.conn.ui.fragments.withdraw.select_currency.adapter.WithdrawHeaderViewHolder

class WithdrawCurrencyHeaderDelegate : Delegate<WithdrawHeader>(WithdrawHeader::class.java) {
    override val layout = R.layout.header_withdraw_currency

    override fun onCreateViewHolder(view: View): DelegateViewHolder<WithdrawHeader> {
        // Unlike the currency delegate, this one attaches no click listener to the holder.
        return WithdrawHeaderViewHolder(view)
    }
}
