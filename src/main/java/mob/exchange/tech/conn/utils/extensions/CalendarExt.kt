/*
 * Two calendars match when era, year and day of year agree, whatever the time of day.
 */
package mob.exchange.tech.conn.utils.extensions

import java.util.Calendar

fun Calendar.isSameDay(compareCalendar: Calendar): Boolean {
    return this[Calendar.ERA] == compareCalendar[Calendar.ERA] &&
            this[Calendar.YEAR] == compareCalendar[Calendar.YEAR] &&
            this[Calendar.DAY_OF_YEAR] == compareCalendar[Calendar.DAY_OF_YEAR]
}
