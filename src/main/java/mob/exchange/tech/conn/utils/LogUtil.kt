package mob.exchange.tech.conn.utils

import android.util.Log

fun catch_(e: Exception) {
    // Falls back to toString when there is no localized message, so the log line is never null.
    Log.e("exception", e.localizedMessage ?: e.toString())
}
