/*
 * Builds a bottom sheet that edits a FilterData object shared with its owner. Radio groups for the
 * date option, side and trading kind write straight into it, and render copies it back into the
 * views. Date buttons are generated at runtime, one per title, and their position maps to the date
 * index. Custom dates are picked through the listener, which writes them and then calls
 * datePicked; Reset and Apply both notify the listener and close.
 */
package mob.exchange.tech.conn.ui.fragments.reports.filter

import android.content.Context
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.network.sockets.dto.response.order.Order
import mob.exchange.tech.conn.utils.Formatter

/**
 * Bottom sheet editing [filterData] in place: the date option (dates holds their titles, in the
 * FilterData.date order), the custom range, the side and, when showTrades, the kind of trading.
 * Apply fixes the range and tells the listener.
 */
class FilterBottomDialog(
    context: Context,
    dates: Array<String>,
    private val filterData: FilterData,
    showTrades: Boolean
) : BottomSheetDialog(context) {

    var filterBottomDialogListener: FilterBottomDialogListener? = null

    private val dateGroup: RadioGroup
    private val sideGroup: RadioGroup
    private val tradesGroup: RadioGroup
    /**
     * Index i holds the id of the i-th date button, so indexOf(id) gives the FilterData.date
     * value.
     */
    private val dateIds = dates.map { View.generateViewId() }
    /**
     * True while render checks buttons, so the change listeners do not write back into filterData
     * mid-redraw.
     */
    private var updating = false

    init {
        setContentView(R.layout.dialog_report_filter)
        dateGroup = findViewById(R.id.rgFilterDate)!!
        sideGroup = findViewById(R.id.rgFilterSide)!!
        tradesGroup = findViewById(R.id.rgFilterTrades)!!
        dates.forEachIndexed { index, title ->
            dateGroup.addView(RadioButton(context).apply { id = dateIds[index]; text = title })
        }
        // The trading section is only hidden; render still checks its buttons.
        findViewById<View>(R.id.layoutFilterTrades)?.visibility = if (showTrades) View.VISIBLE else View.GONE
        dateGroup.setOnCheckedChangeListener { _, checkedId ->
            if (updating) return@setOnCheckedChangeListener
            // An unknown id gives -1, which is clamped to 0, the "all" option.
            filterData.date = dateIds.indexOf(checkedId).coerceAtLeast(0)
            // Preset options get their range as of now. Custom keeps the dates already set.
            if (filterData.date != FilterData.DATE_CUSTOM) filterData.updateDates()
            render()
        }
        sideGroup.setOnCheckedChangeListener { _, checkedId ->
            if (updating) return@setOnCheckedChangeListener
            // The all-sides button, or any other id, clears the side, which means both sides.
            filterData.side = when (checkedId) {
                R.id.rbFilterBuy -> Order.Side.BUY
                R.id.rbFilterSell -> Order.Side.SELL
                else -> null
            }
        }
        tradesGroup.setOnCheckedChangeListener { _, checkedId ->
            if (updating) return@setOnCheckedChangeListener
            filterData.trades = when (checkedId) {
                R.id.rbFilterMargin -> FilterData.Trades.MARGIN
                R.id.rbFilterFutures -> FilterData.Trades.FUTURES
                else -> FilterData.Trades.SPOT
            }
        }
        findViewById<TextView>(R.id.tv_start_date)?.setOnClickListener { pickDate(true) }
        findViewById<TextView>(R.id.tv_end_date)?.setOnClickListener { pickDate(false) }
        // Clears the filter, tells the listener so the tabs refresh, then closes.
        findViewById<View>(R.id.btnFilterReset)?.setOnClickListener {
            resetFilter()
            filterBottomDialogListener?.updateChildrenFragmentsFilter()
            dismiss()
        }
        findViewById<View>(R.id.btnFilterApply)?.setOnClickListener {
            // The range is recomputed at apply time: "today" is taken relative to this moment, and
            // a custom range is widened to whole days.
            filterData.updateDates()
            filterBottomDialogListener?.updateChildrenFragmentsFilter()
            dismiss()
        }
        render()
    }

    /** Called once the picker has written a start or end date into the filter: the range is custom. */
    fun datePicked() {
        filterData.date = FilterData.DATE_CUSTOM
        render()
    }

    fun resetFilter() {
        filterData.reset()
        render()
    }

    /**
     * The flag must reach the listener before the picker shows, so the picked date goes to the
     * right end.
     */
    private fun pickDate(isStart: Boolean) {
        filterBottomDialogListener?.setIsFirstDateClicked(isStart)
        filterBottomDialogListener?.showDatePickerDialog()
    }

    private fun render() {
        updating = true
        // A date index with no button leaves the group's check as it was.
        dateIds.getOrNull(filterData.date)?.let { dateGroup.check(it) }
        sideGroup.check(when (filterData.side) {
            Order.Side.BUY -> R.id.rbFilterBuy
            Order.Side.SELL -> R.id.rbFilterSell
            else -> R.id.rbFilterAllSides
        })
        tradesGroup.check(when (filterData.trades) {
            FilterData.Trades.MARGIN -> R.id.rbFilterMargin
            FilterData.Trades.FUTURES -> R.id.rbFilterFutures
            else -> R.id.rbFilterSpot
        })
        // Labels always show the stored range, even for preset options.
        findViewById<TextView>(R.id.tv_start_date)?.text = Formatter.dateFormatDMYOnly.format(filterData.startDate)
        findViewById<TextView>(R.id.tv_end_date)?.text = Formatter.dateFormatDMYOnly.format(filterData.endDate)
        updating = false
    }
}
