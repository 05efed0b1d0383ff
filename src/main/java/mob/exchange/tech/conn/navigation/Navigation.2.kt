package mob.exchange.tech.conn.navigation

/**
 * Two seconds, in milliseconds, between back presses.
 */
private const val DOUBLE_TAP_EXIT_DELAY = 2000L
