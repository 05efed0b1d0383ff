/*
 * Connects the RSI bottom-indicator model to its list row. It passes the model class and the
 * change listener to the base delegate and supplies the RSI expanded layout. Every holder it
 * builds has setListeners called inside also before the holder is returned, so callers always
 * receive a holder already wired.
 */
package mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.delegates.bottom

import android.view.View
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.IndicatorChangeListener
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.delegates.IndicatorItemDelegate
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.IndicatorBottomRSI
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.viewholders.IndicatorViewHolder
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.viewholders.bottom.IndicatorBottomRSIViewHolder

class IndicatorBottomRSIDelegate(
    indicatorChangeListener: IndicatorChangeListener
) : IndicatorItemDelegate<IndicatorBottomRSI>(
    IndicatorBottomRSI::class.java,
    indicatorChangeListener
) {

    /**
     * The holder's model type must match the class passed to the base delegate.
     */
    override fun getViewHolder(view: View): IndicatorViewHolder<IndicatorBottomRSI> {
        return IndicatorBottomRSIViewHolder(view).also { it.setListeners() }
    }

    override fun getExpandedLayout(): Int {
        return R.layout.item_indicator_bottom_rsi_expanded
    }
}
