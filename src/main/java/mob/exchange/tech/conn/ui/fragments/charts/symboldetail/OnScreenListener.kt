/*
 * Callbacks that tell a bottom page it was scrolled into view or out of it.
 */
package mob.exchange.tech.conn.ui.fragments.charts.symboldetail

interface OnScreenListener {
    fun onVisible()
    fun onInvisible()
}
