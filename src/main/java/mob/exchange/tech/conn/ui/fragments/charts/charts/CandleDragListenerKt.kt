@file:JvmName("CandleDragListenerKt")

package mob.exchange.tech.conn.ui.fragments.charts.charts

/**
 * Kept as a string so it compares with roundX output.
 */
const val X_MAX = "99.5"
