/*
 * Logs the localized message, or toString when there is none, at error level under the "exception"
 * tag.
 */
package mob.exchange.tech.conn.utils

import android.util.Log

fun Exception.logException() {
    Log.e("exception", localizedMessage ?: toString())
}
