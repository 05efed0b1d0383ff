/*
 * Chain link that passes once at least timeLimit milliseconds have gone by since the rate-us
 * prompt last appeared.
 */
package mob.exchange.tech.conn.utils.condition

import android.util.Log
import mob.exchange.tech.conn.data.storage.prefs.PreferencesManager

class CheckTimeLimitExceeded constructor(
    private val prefs: PreferencesManager,
    private val timeLimit: Long) : Condition() {

    companion object {
        /**
         * Both periods are in milliseconds: the first chain uses the short one and repeated chains
         * the long one.
         */
        const val LONG_TIME_PERIOD = 432000000L /* 5 days */
        const val SHORT_TIME_PERIOD = 172800000L /* 2 days */
        private val TAG: String = CheckTimeLimitExceeded::class.java.simpleName
    }

    public override fun check(): Boolean {
        val lastAppearanceTime = prefs.rateUsLastAppearanceTime

        // A stored time of 0 means the prompt never appeared, so the check passes at once.
        if (lastAppearanceTime == 0L || System.currentTimeMillis() - lastAppearanceTime >= timeLimit) {
            return checkNext()
        } else {
            // Example: a 2-day limit with the last showing 1 day ago logs 86400000 left.
            Log.i(
                TAG, "Time condition failed. " +
                        "Time left to condition to proceed = " +
                        (timeLimit - (System.currentTimeMillis() - lastAppearanceTime))
            )
            return false
        }
    }
}
