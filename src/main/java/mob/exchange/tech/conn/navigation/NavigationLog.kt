/*
 * Returns a Timber tree tagged "LogNavigation" followed by the optional suffix.
 */
package mob.exchange.tech.conn.navigation

import timber.log.Timber

fun navigationLog(additionalTag: String = ""): Timber.Tree {
    return Timber.tag("LogNavigation$additionalTag")
}
