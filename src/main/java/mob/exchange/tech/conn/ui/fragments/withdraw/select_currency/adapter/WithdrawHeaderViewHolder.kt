package mob.exchange.tech.conn.ui.fragments.withdraw.select_currency.adapter

import android.view.View
import android.widget.TextView

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.ui.adapters.delagates.DelegateViewHolder
import mob.exchange.tech.conn.utils.extensions.gone

class WithdrawHeaderViewHolder(view: View): DelegateViewHolder<WithdrawHeader>(view) {
    /**
     * The description is made visible again when present, so a recycled view that hid it still
     * shows it for a header that has a description.
     */
    override fun onBind(item: WithdrawHeader) {
        itemView.apply {
            findViewById<TextView>(R.id.tv_header).text = item.header
            if (item.descriptions != null) {
                findViewById<TextView>(R.id.tv_description).text = item.descriptions
                findViewById<TextView>(R.id.tv_description).visibility = View.VISIBLE
            } else {
                findViewById<TextView>(R.id.tv_description).gone()
            }
        }
    }
}
