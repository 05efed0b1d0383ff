/*
 * Lets a detail screen supply its counterpart for the other orientation.
 */
package mob.exchange.tech.conn.ui.fragments.charts.symboldetail

import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation

interface SymbolDetailFragmentProvider {
    fun getChartFragment(): BaseFragmentNavigation
}
