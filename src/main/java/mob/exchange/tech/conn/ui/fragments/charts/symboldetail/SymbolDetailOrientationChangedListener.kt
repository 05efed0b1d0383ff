/*
 * Lets child chart screens read the current screen orientation and request a new one.
 */
package mob.exchange.tech.conn.ui.fragments.charts.symboldetail

import mob.exchange.tech.conn.ui.fragments.ScreenOrientation

interface SymbolDetailOrientationChangedListener {
    fun getOrientstion() : ScreenOrientation
    fun setOrientation(orientation: ScreenOrientation)
}
