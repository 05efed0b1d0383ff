/*
 * Converts dp to pixels with App's display density, rounded down, and formats floats as plain
 * strings.
 */
package mob.exchange.tech.conn.utils.extensions

import java.math.BigDecimal
import java.math.RoundingMode

import kotlin.math.floor

import mob.exchange.tech.conn.ui.App

fun Float.dip(): Float = floor(App.instance.resources.displayMetrics.density * this)

/**
 * Uses the float's exact binary value: 0.1f with accuracy 2 gives 0.10, with no exponent.
 */
fun Float.scale(accuracy: Int) = BigDecimal(this.toDouble()).setScale(accuracy, RoundingMode.HALF_EVEN).toPlainString()
