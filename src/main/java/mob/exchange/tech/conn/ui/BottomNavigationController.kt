package mob.exchange.tech.conn.ui

/**
 * Lets callers hide or show the bottom navigation bar on demand.
 */
interface BottomNavigationController {
    fun hideBottomNavigation()
    fun showBottomNavigation()
}
