/*
 * Renders IndicatorHeader items, the section title rows, with the header_indicator layout through
 * IndicatorHeaderViewHolder; unlike the row delegates it gets no change listener.
 */
package mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.delegates

import android.view.View
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.ui.adapters.delagates.Delegate
import mob.exchange.tech.conn.ui.adapters.delagates.DelegateViewHolder
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.IndicatorHeader
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.viewholders.IndicatorHeaderViewHolder

class IndicatorHeaderDelegate : Delegate<IndicatorHeader>(IndicatorHeader::class.java) {

    override val layout = R.layout.header_indicator

    override fun onCreateViewHolder(view: View): DelegateViewHolder<IndicatorHeader> = IndicatorHeaderViewHolder(view)
}
