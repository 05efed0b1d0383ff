/*
 * Bar data set in which each bar's color is the Int stored in its entry's data, and out-of-range
 * indexes give color 0.
 */
package mob.exchange.tech.conn.ui.fragments.charts.charts

import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry

class ColoredBarDataSet(entries: List<BarEntry>, label: String) :
    BarDataSet(entries, label) {

    override fun getEntryIndex(e: BarEntry?): Int {
        return mValues.indexOf(e)
    }

    override fun getColor(index: Int): Int {
        return if (index >= 0 && index < mValues.size) {
            val data = getEntryForIndex(index).data as Int
            data
        } else {
            0
        }
    }
}
