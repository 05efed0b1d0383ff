/*
 * Shows a not-found row's text, which the adapter sets to a message formatted with the query
 * before each list update.
 */
package mob.exchange.tech.conn.ui.fragments.withdraw.select_currency.adapter

import android.view.View
import android.widget.TextView

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.ui.adapters.delagates.DelegateViewHolder

class WithdrawEmptySearchResultViewHolder(view: View): DelegateViewHolder<WithdrawEmptySearchResult>(view) {
    override fun onBind(item: WithdrawEmptySearchResult) {
        itemView.findViewById<TextView>(R.id.tv_withdraw_search_result).text = item.text
    }
}
