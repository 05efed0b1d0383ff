package mob.exchange.tech.conn.ui.fragments.charts.symboldetail

/**
 * Scroll distance threshold, with units set by its users.
 */
const val MINIMUM_DELTA_SCROLL = 5
