@file:JvmName("ChartsFragmentKt")

package mob.exchange.tech.conn.ui.fragments.charts.charts

/**
 * Число секунд в одной минуте
 */
const val SECONDS_IN_ONE_MINUTES: Double = 60.0
