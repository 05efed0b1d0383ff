/*
 * Holds a file-level Float constant that Java sees as a static field of CustomChartKt.
 */
@file:JvmName("CustomChartKt")

package mob.exchange.tech.conn.ui.views.charts

const val SP_TEXT_POPUP = 10f
