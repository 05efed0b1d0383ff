/*
 * Loads paged reports one page at a time from the subclass's getObservable and delivers each
 * result to the listener as either the first page or a later page. The shared offset decides
 * which, with zero meaning the first page; loadSnapshot resets it and subclasses advance it. Each
 * new request disposes the one still running.
 */
package mob.exchange.tech.conn.domain.interactors.reports
import mob.exchange.tech.conn.domain.interactors.reports.IReportPaginationInteractor.Listener

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import mob.exchange.tech.conn.ui.fragments.reports.filter.FilterData

abstract class ReportPaginationInteractor<T>(): IReportPaginationInteractor<T> {
    protected var listener: Listener<T>? = null
    protected var disposable: Disposable? = null
    protected var offset = 0

    override fun loadSnapshot(filterData: FilterData) {
        offset = 0
        loadNextPart(filterData)
    }

    override fun loadNextPart(filterData: FilterData) {
        disposable?.dispose()
        // Read before subscribing, so if a subclass advances offset when the page arrives, this
        // result still goes to the right callback. Example: offset 0 becomes 100 on success, yet
        // onFirstPartLoad is still called.
        val loadSnapshot = offset == 0
        disposable = getObservable(filterData)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result ->
                    if (loadSnapshot) {
                        listener?.onFirstPartLoad(result)
                    } else {
                        listener?.onNextPartLoad(result)
                    }
                },
                { throwable ->
                    if (loadSnapshot) {
                        listener?.onFirstPartError(throwable)
                    } else {
                        listener?.onNextPartError(throwable)
                    }

                }
            )
    }

    abstract fun getObservable(filterData: FilterData): Single<List<T>>

    override fun subscribe(listener: Listener<T>, filterData: FilterData?) {
        this.listener = listener
    }

    override fun unsubscribe() {
        listener = null
        disposable?.dispose()
    }
}
