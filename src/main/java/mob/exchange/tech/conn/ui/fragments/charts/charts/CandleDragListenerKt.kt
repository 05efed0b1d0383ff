@file:JvmName("CandleDragListenerKt")

package mob.exchange.tech.conn.ui.fragments.charts.charts

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Kept as a string so it compares with roundX output.
 */
const val X_MAX = "99.5"

/**
 * Keeps one decimal, rounding half up, as CandleDragListener.roundX does.
 */
fun Float.roundX(): String = BigDecimal(toDouble()).setScale(1, RoundingMode.HALF_UP).toPlainString()
