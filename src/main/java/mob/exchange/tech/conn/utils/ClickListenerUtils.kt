/*
 * Sets a click listener that drops taps arriving within debounceTime of the last handled one.
 */
package mob.exchange.tech.conn.utils

import android.os.SystemClock
import android.view.View

fun View.setDebounceClickListener(
    debounceTime: Long = 1500L,
    action: () -> Unit) {
    setOnClickListener(object : View.OnClickListener {
        private var lastClickTime: Long = 0

        override fun onClick(v: View) {
            if (SystemClock.elapsedRealtime() - lastClickTime < debounceTime) {
                return
            }
            action()
            // The stamp is taken after action runs, so the window starts when the action returns.
            lastClickTime = SystemClock.elapsedRealtime()
        }
    })
}
