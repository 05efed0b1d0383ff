/*
 * Base model for indicator rows. It holds titles, selected and active flags, and a top/bottom
 * placement that is fixed at construction and null when omitted. The base setToDefault clears the
 * titles and both flags.
 */
package mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models

import mob.exchange.tech.conn.ui.adapters.delagates.DelegateItem

open class Indicator(
    var title: String = "",
    var titleFull: String = "",
    private val isTop: Boolean? = null
) : DelegateItem() {

    var selected: Boolean = false

    var active: Boolean = false

    fun isTop(): Boolean? {
        return isTop
    }

    open fun setToDefault() {
        title = ""
        titleFull = ""
        selected = false
        active = false
    }
}
