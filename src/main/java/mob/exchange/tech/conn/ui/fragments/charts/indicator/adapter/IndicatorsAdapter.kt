/*
 * Holds the eight indicator rows behind a DelegateAdapter and applies selection rules when row
 * view holders call back through IndicatorChangeListener. setIndicators must run before any
 * callback, since every callback indexes adapterItems by position and the list starts empty. Top
 * rows toggle on their own, while a bottom selection first clears the earlier one, and activation
 * clears whichever row was active before. Each change mutates the Indicator in place, refreshes
 * that row and then forwards it to updateIndicatorListener or activeIndicatorIsChanged.
 */
package mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter

import android.content.Context
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.ui.adapters.delagates.DelegateAdapter
import mob.exchange.tech.conn.ui.fragments.charts.indicator.Indicators
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.delegates.IndicatorHeaderDelegate
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.delegates.bottom.IndicatorBottomMACDDelegate
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.delegates.bottom.IndicatorBottomRSIDelegate
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.delegates.bottom.IndicatorBottomVolumeDelegate
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.delegates.top.IndicatorTopBBDelegate
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.delegates.top.IndicatorTopMADelegate
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.Indicator
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.IndicatorHeader

class IndicatorsAdapter(context: Context) : IndicatorChangeListener {

    /**
     * Built once in init and exposed so the owner can attach it to a list view; the row order in
     * adapterItems decides which delegate renders each position.
     */
    val adapter: DelegateAdapter
    /**
     * Holds the same Indicator references passed to setIndicators, so selected and active changes
     * made here are visible through those objects, unless indicatorIsUpdated has swapped a row
     * out.
     */
    private val adapterItems = ArrayList<Indicator>()

    /**
     * Separate JVM name keeps this setter from clashing with the setter Kotlin generates for the
     * var below, which has the same signature.
     */
    @JvmName("setActiveIndicatorIsChangedFn") fun setActiveIndicatorIsChanged(value: ((Indicator) -> Unit)?) { activeIndicatorIsChanged = value }
    var activeIndicatorIsChanged: ((Indicator) -> Unit)? = null

    @JvmName("setUpdateIndicatorListenerFn") fun setUpdateIndicatorListener(value: ((Indicator) -> Unit)?) { updateIndicatorListener = value }
    var updateIndicatorListener: ((Indicator) -> Unit)? = null

    private val topHeader: IndicatorHeader = IndicatorHeader(context.getString(R.string.indicators_header_top))
    private val bottomHeader: IndicatorHeader = IndicatorHeader(context.getString(R.string.indicators_header_bottom))

    /**
     * Every row delegate except the header's receives this instance as its listener, so clicks and
     * edits in those rows come back to the methods below.
     */
    init {
        adapter = DelegateAdapter().apply {
            addDelegate(IndicatorTopMADelegate(this@IndicatorsAdapter))
            addDelegate(IndicatorTopBBDelegate(this@IndicatorsAdapter))
            addDelegate(IndicatorHeaderDelegate())
            addDelegate(IndicatorBottomVolumeDelegate(this@IndicatorsAdapter))
            addDelegate(IndicatorBottomMACDDelegate(this@IndicatorsAdapter))
            addDelegate(IndicatorBottomRSIDelegate(this@IndicatorsAdapter))
        }
    }

    /**
     * Clears the list first, so a second call replaces all eight rows. Order fixes positions:
     * top header at 0, bottom header at 4.
     */
    fun setIndicators(indicators: Indicators) {
        adapterItems.clear()
        with(indicators){
            adapterItems.add(topHeader)
            adapterItems.add(topMA)
            adapterItems.add(topEMA)
            adapterItems.add(topBB)
            adapterItems.add(bottomHeader)
            adapterItems.add(bottomVolume)
            adapterItems.add(bottomMACD)
            adapterItems.add(bottomRSI)
        }
        adapter.update(adapterItems)
        adapter.notifyDataSetChanged()
    }

    /**
     * Scans every row in list order, so selected top indicators come before the selected bottom
     * one.
     */
    fun getSelectedIndicators(): List<Indicator> {
        return adapterItems.filter { it.selected }
    }

    /**
     * Replaces the stored object so later selection and activation act on the new instance; no
     * notify call is made for this position.
     */
    override fun indicatorIsUpdated(indicator: Indicator, position: Int) {
        adapterItems[position] = indicator
        updateIndicatorListener?.invoke(indicator)
    }

    override fun topIndicatorIsSelected(position: Int, isSelected: Boolean) {
        addTopSelection(position, isSelected)
    }

    override fun bottomIndicatorIsSelected(position: Int, isSelected: Boolean) {
        changeBottomSelected(position, isSelected)
    }

    override fun activeIndicatorIsChanged(position: Int, isActive: Boolean) {
        updateActiveItem(position, isActive)
    }

    private fun addTopSelection(selectedIndicator: Int, selected: Boolean) {
        // Only top rows change; any other position is ignored, and a null isTop() also fails this
        // check.
        if (adapterItems[selectedIndicator].isTop() == true) {
            adapterItems[selectedIndicator].selected = selected
            adapter.notifyItemChanged(selectedIndicator)
            updateIndicatorListener?.invoke(adapterItems[selectedIndicator])
        }
    }

    // Only one bottom indicator can be selected: the previous one is deselected first
    private fun changeBottomSelected(selectedIndicator: Int, selected: Boolean) {
        // Stops at the first selected non-top row. Example: row 5 selected and row 6 tapped, so
        // row 5 is cleared, refreshed and reported, then row 6 is set. If row 5 itself is
        // deselected, the loop clears it without a separate refresh and the lines after the loop
        // report it once.
        head@ for (position in adapterItems.indices) {
            if (adapterItems[position].isTop() == false && adapterItems[position].selected) {
                adapterItems[position].selected = false
                if (position != selectedIndicator) {
                    adapter.notifyItemChanged(position)
                    updateIndicatorListener?.invoke(adapterItems[position])
                }
                break@head
            }
        }
        // The target position is not checked with isTop(), so the caller must pass a bottom row.
        adapterItems[selectedIndicator].selected = selected
        adapter.notifyItemChanged(selectedIndicator)
        updateIndicatorListener?.invoke(adapterItems[selectedIndicator])
    }

    private fun updateActiveItem(position: Int, isActive: Boolean) {
        // Finds the first active row of any section, so at most one row stays active after each
        // call.
        head@ for (index in adapterItems.indices) {
            if (adapterItems[index].active) {
                adapterItems[index].active = false
                activeIndicatorIsChanged?.invoke(adapterItems[index])
                // The listener above already fired for the cleared row. When it is also the
                // target, only the refresh is skipped, so the same row is reported twice, first
                // false and then with isActive.
                if (index != position) {
                    adapter.notifyItemChanged(index)
                }
                break@head
            }
        }
        adapterItems[position].active = isActive
        activeIndicatorIsChanged?.invoke(adapterItems[position])
        adapter.notifyItemChanged(position)
    }
}
