/*
 * Callback receiving a visibility change as a single true/false flag.
 */
package mob.exchange.tech.conn.navigation.listeners

interface VisibilityListener {
    fun onVisibilityChanged(visible: Boolean)
}
