package mob.exchange.tech.conn.ui.fragments.history

import mob.exchange.tech.conn.ui.fragments.reports.filter.FilterData

/**
 * A history tab that HistoryFragment hands its filter and search text to.
 */
interface HistoryFragmentFilterable {
    /**
     * The filter and the search text arrive in one call, so a tab can apply both together.
     */
    fun applyFilter(filterData: FilterData, searchText: String)
}
