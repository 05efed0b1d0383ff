package mob.exchange.tech.conn.ui.fragments.reports.filter

/**
 * Told when the reports filter or the search text changes.
 */
interface ReportFilterListener {
    fun onFilterChange(filter: FilterData)
    /**
     * Called with the search text alone; the filter does not change.
     */
    fun onSearchChange(search: String)
}
