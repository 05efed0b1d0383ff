package mob.exchange.tech.conn.utils.date

import org.threeten.bp.Clock

/**
 * The clock the app reads the current time from; tests may fix it and reset it to the system one.
 */
object ClockProvider {

    /**
     * Volatile, so a clock set by a test is seen by reads on other threads.
     */
    @Volatile
    private var current: Clock = Clock.systemDefaultZone()

    val clock: Clock
        get() = current

    fun setClock(clock: Clock) {
        current = clock
    }

    fun resetClock() {
        current = Clock.systemDefaultZone()
    }
}
