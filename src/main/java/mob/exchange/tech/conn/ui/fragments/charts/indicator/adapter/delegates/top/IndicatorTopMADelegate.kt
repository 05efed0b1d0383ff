/*
 * Connects the MA top-indicator model to its list row. It gives the base delegate the model class
 * and change listener. It returns each holder only after calling setListeners on it, and it
 * supplies an expanded layout whose resource name covers both MA and EMA.
 */
package mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.delegates.top

import android.view.View
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.IndicatorChangeListener
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.delegates.IndicatorItemDelegate
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.IndicatorTopMA
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.viewholders.IndicatorViewHolder
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.viewholders.top.IndicatorTopMAViewHolder

class IndicatorTopMADelegate(
    indicatorChangeListener: IndicatorChangeListener
) : IndicatorItemDelegate<IndicatorTopMA>(
    IndicatorTopMA::class.java,
    indicatorChangeListener
) {

    /**
     * The holder is typed against the MA model, matching the class handed to the base delegate.
     */
    override fun getViewHolder(view: View): IndicatorViewHolder<IndicatorTopMA> {
        return IndicatorTopMAViewHolder(view).also { it.setListeners() }
    }

    override fun getExpandedLayout(): Int {
        return R.layout.item_indicator_top_ma_ema_expanded
    }
}
