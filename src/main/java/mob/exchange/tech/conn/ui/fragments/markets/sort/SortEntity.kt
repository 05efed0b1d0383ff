/*
 * Markets list columns that can be chosen for sorting.
 */
package mob.exchange.tech.conn.ui.fragments.markets.sort

enum class SortEntity {
    NAME,
    VOL,
    LAST_PRISE,
    CHANGE
}
