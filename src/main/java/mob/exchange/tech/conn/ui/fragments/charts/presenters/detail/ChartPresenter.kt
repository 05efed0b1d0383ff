/*
 * Ties chart subscriptions to the view lifecycle. Binding a view starts subscribeToCharts, and
 * unbinding clears the view, runs the subclass teardown and then disposes every Rx subscription in
 * compositeDisposable.
 */
package mob.exchange.tech.conn.ui.fragments.charts.presenters.detail

import io.reactivex.disposables.CompositeDisposable
import mob.exchange.tech.conn.ui.fragments.charts.presenters.BasePresenter
import mob.exchange.tech.conn.ui.views.detail.ChartView

abstract class ChartPresenter<T : ChartView> : BasePresenter<T>() {
    /**
     * Set this before bindView, because binding starts subscriptions for the current symbol.
     */
    @JvmName("setSymbolFn") fun setSymbol(value: String) { symbol = value }
    var symbol: String = ""
    var compositeDisposable = CompositeDisposable()

    override fun bindView(view: T) {
        super.bindView(view)
        subscribeToCharts()
    }

    override fun unbindView() {
        super.unbindView()
        unsubscribeFromCharts()
        compositeDisposable.clear()
    }


    abstract fun subscribeToCharts()
    abstract fun unsubscribeFromCharts()
}
