package mob.exchange.tech.conn.ui.fragments.withdraw.select_currency.adapter

import android.view.View
import android.widget.TextView

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.ui.adapters.delagates.DelegateViewHolder
import mob.exchange.tech.conn.utils.extensions.gone

class WithdrawHeaderViewHolder(view: View): DelegateViewHolder<WithdrawHeader>(view) {
    /**
     * A hidden description is never made visible again here, so a recycled view keeps it gone even
     * for a header that has a description.
     */
    override fun onBind(item: WithdrawHeader) {
        itemView.apply {
            findViewById<TextView>(R.id.tv_header).text = item.header
            if (item.descriptions != null) {
                findViewById<TextView>(R.id.tv_description).text = item.descriptions
            } else {
                findViewById<TextView>(R.id.tv_description).gone()
            }
        }
    }
}
