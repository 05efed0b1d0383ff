/*
 * Base delegate for indicator rows. It inflates the shared item_indicator layout, appends the
 * subclass's expanded layout, hidden, and a visible divider, then gives both views and the change
 * listener to the subclass's view holder. Tapping a row reports a request to flip its active state
 * at its adapter position.
 */
package mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.delegates

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.ui.adapters.delagates.Delegate
import mob.exchange.tech.conn.ui.adapters.delagates.DelegateViewHolder
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.IndicatorChangeListener
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.Indicator
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.viewholders.IndicatorViewHolder
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.visible

abstract class IndicatorItemDelegate<T : Indicator>(
    itemClazz: Class<T>,
    private val indicatorChangeListener: IndicatorChangeListener
) : Delegate<T>(itemClazz) {

    abstract fun getExpandedLayout(): Int
    abstract fun getViewHolder(view: View): IndicatorViewHolder<T>
    override val layout: Int = R.layout.item_indicator


    override fun onCreateViewHolder(view: View): DelegateViewHolder<T> {
        // The cast requires the root of item_indicator to be a LinearLayout; any other root type
        // throws here.
        val rootViewItem = view as LinearLayout

        val expandedItemView = LayoutInflater.from(rootViewItem.context)
            .inflate(getExpandedLayout(), rootViewItem, false)
            .apply { gone() }

        val dividerView = LayoutInflater.from(rootViewItem.context)
            .inflate(R.layout.item_indicator_divider, rootViewItem, false)
            .apply { visible() }

        // Adding in this order places the expanded panel after the row's own content and keeps the
        // divider as the last child.
        rootViewItem.addView(expandedItemView)
        rootViewItem.addView(dividerView)

        return getViewHolder(rootViewItem)
            .apply {
                expandedView = expandedItemView
                this.dividerView = dividerView
                changeListener = indicatorChangeListener
                itemView.setOnClickListener {
                    // Requests the opposite of viewIsActive, so tapping the active row asks
                    // IndicatorsAdapter to clear it, and tapping any other row moves activation
                    // there.
                    indicatorChangeListener.activeIndicatorIsChanged(adapterPosition, !viewIsActive)
                }
            }
    }
}
