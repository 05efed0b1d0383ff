/*
 * Rounds the current time from ClockProvider.clock up to the next half hour and returns it as a
 * Date.
 */
package mob.exchange.tech.conn.utils.date

import java.util.Date

import org.threeten.bp.LocalDateTime

object CalendarUtils {
    fun roundUpToNextThirtyMinutes(): Date {
        val time = LocalDateTime
            .now(ClockProvider.clock)
            .withSecond(0)
            .withNano(0)


        // Minutes 0 to 29 go to :30 and the rest go to the next hour, so 10:12 gives 10:30 and
        // 10:30 gives 11:00.
        val formattedTime = when (time.minute < 30) {
            true -> time.withMinute(30)
            false -> time.withMinute(0).plusHours(1)
        }

        return Date(formattedTime.atZone(ClockProvider.clock.zone).toInstant().toEpochMilli())
    }
}
