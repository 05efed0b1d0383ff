/*
 * No-argument callback that writes a debug log line with the tag and message "overflow".
 */
package mob.exchange.tech.conn.data.cache

import android.util.Log

internal object LogOverflowAction : () -> Unit {
    override fun invoke() {
        Log.d("overflow", "overflow")
    }
}
