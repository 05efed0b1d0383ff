/*
 * Compares Dates by calendar day in the default time zone, using Calendar.isSameDay; isToday
 * compares against the current time.
 */
package mob.exchange.tech.conn.utils.extensions

import java.util.Calendar
import java.util.Date

fun Date.isSameDay(compareDate: Date): Boolean {
    val today = Calendar.getInstance()
    today.time = this
    val compareCalendar = Calendar.getInstance()
    compareCalendar.time = compareDate

    return today.isSameDay(compareCalendar)
}

fun Date.isToday(): Boolean {
    return isSameDay(Calendar.getInstance().time)
}
