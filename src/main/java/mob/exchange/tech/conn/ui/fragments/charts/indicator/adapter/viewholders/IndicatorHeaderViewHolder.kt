/*
 * Binds a header row of the indicator list by showing the item's title in its header text view; it
 * has no selection or expand behaviour.
 */
package mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.viewholders

import android.view.View
import android.widget.TextView

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.ui.adapters.delagates.DelegateViewHolder
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.IndicatorHeader

class IndicatorHeaderViewHolder(view: View): DelegateViewHolder<IndicatorHeader>(view) {

    override fun onBind(item: IndicatorHeader) {
        itemView.findViewById<TextView>(R.id.tv_header).text = item.title
    }
}
