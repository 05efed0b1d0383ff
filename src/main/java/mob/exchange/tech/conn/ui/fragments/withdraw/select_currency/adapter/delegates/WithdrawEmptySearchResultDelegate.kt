/*
 * Handles the WithdrawEmptySearchResult entry of the withdraw currency list by naming the
 * item_withdraw_empty_search_result layout and wrapping each inflated view in a
 * WithdrawEmptySearchResultViewHolder.
 */
package mob.exchange.tech.conn.ui.fragments.withdraw.select_currency.adapter.delegates

import android.view.View
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.ui.adapters.delagates.Delegate
import mob.exchange.tech.conn.ui.adapters.delagates.DelegateViewHolder
import mob.exchange.tech.conn.ui.fragments.withdraw.select_currency.adapter.WithdrawEmptySearchResult
import mob.exchange.tech.conn.ui.fragments.withdraw.select_currency.adapter.WithdrawEmptySearchResultViewHolder

class WithdrawEmptySearchResultDelegate : Delegate<WithdrawEmptySearchResult>(WithdrawEmptySearchResult::class.java) {

    override val layout = R.layout.item_withdraw_empty_search_result

    /**
     * No listener is attached here, and any binding is left to the holder.
     */
    override fun onCreateViewHolder(view: View): DelegateViewHolder<WithdrawEmptySearchResult> {
        return WithdrawEmptySearchResultViewHolder(view)
    }
}
