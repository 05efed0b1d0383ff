/*
 * Keeps an optional view for a presenter and passes loading calls to it; each passed call does
 * nothing while no view is bound.
 */
package mob.exchange.tech.conn.ui.fragments.charts.presenters

import mob.exchange.tech.conn.ui.views.BaseView

open class BasePresenter<T : BaseView> {

    open var view: T? = null
    var viewReady: Boolean = false

    /**
     * True whenever a view is bound, whatever the viewReady flag holds.
     */
    val isViewReady: Boolean
        get() {
            return view != null
        }

    open fun bindView(view: T) {
        this.view = view

    }

    open fun unbindView() {
        this.view = null
        viewReady = false
    }

    open fun viewIsReady(ready: Boolean) {
        viewReady = ready
    }

    open fun showLoading() {
        view?.showLoading()
    }

    open fun hideLoading() {
        view?.hideLoading()
    }
}
