/*
 * Contract for paged report loading, where the listener gets the first page and each later page
 * through separate success and error callbacks.
 */
package mob.exchange.tech.conn.domain.interactors.reports

import mob.exchange.tech.conn.ui.fragments.reports.filter.FilterData

interface IReportPaginationInteractor<T> {
    interface Listener<T> {
        fun onFirstPartError(throwable: Throwable)
        fun onFirstPartLoad(list: List<T>)
        fun onNextPartError(throwable: Throwable)
        fun onNextPartLoad(list: List<T>)
    }

    fun subscribe(listener: Listener<T>, filterData: FilterData?)
    fun unsubscribe()

    fun loadSnapshot(filterData: FilterData)
    fun loadNextPart(filterData: FilterData)
}
