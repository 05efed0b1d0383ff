/*
 * Pairs shared-element views with transition names by list position; the secondary constructor
 * wraps one pair.
 */
package mob.exchange.tech.conn.navigation.animation

import android.view.View

data class SharedAnimation(
    val views: ArrayList<View>,
    val names: ArrayList<String>,
    val reorder: Boolean = false
) {
    constructor(view: View, name: String, reorder: Boolean = false) : this(
        arrayListOf(view),
        arrayListOf(name),
        reorder
    )
}
