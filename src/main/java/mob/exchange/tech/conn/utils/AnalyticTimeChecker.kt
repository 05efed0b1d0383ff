/*
 * Measures the milliseconds from a start call to a check call, reports them once, then resets.
 */
package mob.exchange.tech.conn.utils

import android.util.Log

class AnalyticTimeChecker {
    /**
     * -1 means nothing is being timed, so a check without a start sends nothing.
     */
    var startTimeLoad: Long = -1

    fun startTrackingTimeForAnalytics() {
        startTimeLoad = System.currentTimeMillis()
    }

    fun checkTimeAndSendEventToAnalytics(event: AnalyticsManager.Event) {
        if (startTimeLoad != -1L) {
            val time = System.currentTimeMillis() - startTimeLoad
            AnalyticsManager.sendEvent(event, time)
            Log.d("TimeAnalyse", "$event is: $time")
            startTimeLoad = -1
        }
    }
}
