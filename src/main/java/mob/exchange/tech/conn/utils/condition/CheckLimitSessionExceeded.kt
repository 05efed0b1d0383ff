/*
 * Chain link that passes only once the session count since the last rate-us prompt reaches
 * sessionLimit. Otherwise it logs how many sessions remain.
 */
package mob.exchange.tech.conn.utils.condition

import android.util.Log
import mob.exchange.tech.conn.data.storage.prefs.PreferencesManager

class CheckLimitSessionExceeded constructor(
    private val prefs: PreferencesManager,
    private val sessionLimit: Int) : Condition() {

    companion object {
        /**
         * The factory uses the short limit for the first prompt and the long one for repeats.
         */
        const val SHORT_SESSION = 5
        const val LONG_SESSION = 15
        private val TAG: String = CheckLimitSessionExceeded::class.java.simpleName
    }

    public override fun check(): Boolean {
        return if (prefs.sessionCountAfterLastRateUs >= sessionLimit) {
            checkNext()
        } else {
            // Example: limit 5 and count 3 logs 2 and returns false.
            Log.i(
                TAG, "Session condition failed. " +
                        "Sessions left to condition to proceed = " + (sessionLimit - prefs.sessionCountAfterLastRateUs)
            )
            false
        }
    }
}
