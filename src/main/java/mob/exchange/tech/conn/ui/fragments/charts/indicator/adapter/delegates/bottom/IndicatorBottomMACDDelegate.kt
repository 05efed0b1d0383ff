/*
 * Connects the MACD bottom-indicator model to its list row. The model class and the change
 * listener go to the base delegate. This subclass supplies the expanded layout and the row holder,
 * calling setListeners on each new holder before returning it, so no holder leaves getViewHolder
 * without that call.
 */
package mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.delegates.bottom

import android.view.View
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.IndicatorChangeListener
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.delegates.IndicatorItemDelegate
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.IndicatorBottomMACD
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.viewholders.IndicatorViewHolder
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.viewholders.bottom.IndicatorBottomMACDViewHolder

class IndicatorBottomMACDDelegate(
    indicatorChangeListener: IndicatorChangeListener
) : IndicatorItemDelegate<IndicatorBottomMACD>(
    IndicatorBottomMACD::class.java,
    indicatorChangeListener
) {

    /**
     * The holder is typed against the MACD model, which matches the class handed to the base
     * delegate.
     */
    override fun getViewHolder(view: View): IndicatorViewHolder<IndicatorBottomMACD> {
        return IndicatorBottomMACDViewHolder(view).also { it.setListeners() }
    }

    override fun getExpandedLayout(): Int {
        return R.layout.item_indicator_bottom_macd_expanded
    }
}
