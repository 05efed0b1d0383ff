package mob.exchange.tech.conn.ui.fragments.reports.filter

import java.util.Calendar
import mob.exchange.tech.conn.data.network.sockets.dto.response.order.Order

/**
 * Report filter: a date choice (0 all, 1 today, 2 yesterday, 3 one week, 4 custom) with its range
 * in epoch millis, an order side (null for both) and the kind of trading.
 */
data class FilterData(
    var date: Int = DATE_ALL,
    var startDate: Long = 0L,
    var endDate: Long = System.currentTimeMillis(),
    var side: Order.Side? = null,
    var trades: Trades = Trades.SPOT
) {
    enum class Trades { UNKNOWN, SPOT, MARGIN, FUTURES }

    /**
     * Same value as side.
     */
    val orderSide: Order.Side? get() = side

    fun reset() {
        // trades is left as it is.
        date = DATE_ALL
        startDate = 0L
        // Same default as the constructor: from the epoch up to the moment of the reset.
        endDate = System.currentTimeMillis()
        side = null
    }

    /**
     * Sets the range for the date choice as of now; a custom range keeps its days and is widened
     * to their whole length.
     */
    fun updateDates() {
        val now = System.currentTimeMillis()
        // Any value other than the first four is treated as a custom range.
        when (date) {
            DATE_ALL -> {
                startDate = 0L
                endDate = now
            }
            DATE_TODAY -> {
                // Uses local days from the default time zone. For example, at Wed 15:30 this gives
                // Wed 00:00:00.000 to Wed 23:59:59.999.
                startDate = dayStart(now, 0)
                endDate = dayEnd(now, 0)
            }
            DATE_YESTERDAY -> {
                startDate = dayStart(now, -1)
                endDate = dayEnd(now, -1)
            }
            DATE_WEEK -> {
                // A week runs from midnight seven days back up to now, not to the end of today.
                startDate = dayStart(now, -7)
                endDate = now
            }
            else -> {
                // For a custom range, the start moves back to midnight of its day and the end
                // moves on to the last millisecond of its day.
                startDate = dayStart(startDate, 0)
                endDate = dayEnd(endDate, 0)
            }
        }
    }

    /** True when the loaded data no longer fits: another date range or trading kind. */
    fun timeAndTradeIsChanged(other: FilterData): Boolean =
        date != other.date || trades != other.trades ||
                (date == DATE_CUSTOM && (startDate != other.startDate || endDate != other.endDate))

    /**
     * Adding to DAY_OF_YEAR rolls over month and year ends. A shift of -1 on 1 Jan gives 31 Dec.
     */
    private fun dayStart(time: Long, dayShift: Int): Long = Calendar.getInstance().run {
        timeInMillis = time
        add(Calendar.DAY_OF_YEAR, dayShift)
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
        timeInMillis
    }

    /**
     * The next day's midnight minus 1 ms, so the end of the day is inclusive.
     */
    private fun dayEnd(time: Long, dayShift: Int): Long = dayStart(time, dayShift + 1) - 1

    companion object {
        /**
         * These values are what date holds; they are compared as plain ints.
         */
        const val DATE_ALL = 0
        const val DATE_TODAY = 1
        const val DATE_YESTERDAY = 2
        const val DATE_WEEK = 3
        const val DATE_CUSTOM = 4
    }
}
