/*
 * Binds a currency row: the short name as given, a full name from Formatter.currencyFullName and
 * the count formatted by Formatter.amount.
 */
package mob.exchange.tech.conn.ui.fragments.withdraw.select_currency.adapter

import android.view.View
import android.widget.TextView

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.ui.adapters.delagates.DelegateViewHolder
import mob.exchange.tech.conn.utils.Formatter

class WithdrawCurrencyViewHolder(view: View): DelegateViewHolder<WithdrawCurrencyItem>(view) {
    override fun onBind(item: WithdrawCurrencyItem) {
        itemView.apply {
            val currency = item.currency
            findViewById<TextView>(R.id.tv_withdraw_item_currency).text = currency.shortName
            // The full name is looked up from the currency id, not taken from currency.fullName.
            findViewById<TextView>(R.id.tv_withdraw_item_currency_name).text = Formatter.currencyFullName(currency.id)
            findViewById<TextView>(R.id.tv_withdraw_item_balance).text = Formatter.amount(currency.count)
        }
    }
}
