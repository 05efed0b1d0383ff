/*
 * Gives the generic pagination view model its filled-order rules: how searchText and filterData
 * narrow the list, and how a placeholder OrderReport at the end of the list marks a page that is
 * loading or failed. The extension helpers either append that placeholder or overwrite the current
 * last item with it.
 */
package mob.exchange.tech.conn.ui.fragments.reports.tabs.order.filled

import mob.exchange.tech.conn.domain.interactors.reports.IReportPaginationInteractor
import mob.exchange.tech.conn.ui.fragments.reports.tabs.ReportPaginationViewModel
import mob.exchange.tech.conn.ui.fragments.reports.tabs.order.OrderReport

class FilledOrdersViewModel(
    ordersInteractor : IReportPaginationInteractor<OrderReport>
) : ReportPaginationViewModel<OrderReport>(ordersInteractor){

    /**
     * The slash is removed from the search and case is ignored, so "btc/usdt" matches base BTC
     * with quote USDT. A null orderSide compares each side with itself, so every side passes.
     */
    override fun getFilteredList(list: List<OrderReport>)
        : List<OrderReport> = list.filter { order ->
            "${order.baseCurrency}${order.quoteCurrency}"
                .contains(searchText.replace("/", ""), true) &&
                    order.side == (filterData?.orderSide ?: order.side)
        }

    override fun List<OrderReport>.isProgress()
        : Boolean = lastOrNull()?.isProgress == true

    override fun List<OrderReport>.isError()
        : Boolean = lastOrNull()?.isError == true


    /**
     * Replaces the last item and throws on an empty list, while the add variants append.
     */
    override fun ArrayList<OrderReport>.setProgress() {
        this[lastIndex] = OrderReport(isProgress = true)
    }

    override fun ArrayList<OrderReport>.addProgress() {
        add(OrderReport(isProgress = true))
    }

    override fun ArrayList<OrderReport>.setError() {
        this[lastIndex] = OrderReport(isError = true)
    }

    override fun ArrayList<OrderReport>.addError() {
        add(OrderReport(isError = true))
    }
}
