/*
 * Direction a markets column is sorted in.
 */
package mob.exchange.tech.conn.ui.fragments.markets.sort

enum class SortDirection {
    ASC,
    DESC,
}
