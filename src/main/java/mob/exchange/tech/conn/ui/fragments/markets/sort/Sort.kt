/*
 * A sort column with its direction; with no arguments it means volume, descending.
 */
package mob.exchange.tech.conn.ui.fragments.markets.sort

data class Sort(
    val entity: SortEntity,
    val direction: SortDirection
) {
    constructor() : this(SortEntity.VOL, SortDirection.DESC)
}
