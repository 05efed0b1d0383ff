package mob.exchange.tech.conn.ui.fragments.reports.tabs.order.filled

import mob.exchange.tech.conn.domain.interactors.reports.IReportPaginationInteractor
import mob.exchange.tech.conn.ui.fragments.reports.tabs.ReportPaginationViewModel
import mob.exchange.tech.conn.ui.fragments.reports.tabs.order.OrderReport

class FilledOrdersViewModel(
    ordersInteractor : IReportPaginationInteractor
) : ReportPaginationViewModel(ordersInteractor){

    /**
     * Matches the pair written without a slash, case-insensitively, so "btc/usdt" matches base BTC
     * and quote USDT. With no order side in the filter, every side passes.
     */
    override fun getFilteredList(list: List<OrderReport>)
        : List<OrderReport> = list.filter { order ->
            "${order.baseCurrency}${order.quoteCurrency}"
                .contains(searchText.replace("/", ""), true) &&
                    order.side == (filterData?.orderSide ?: order.side)
        }

    /**
     * The list's last item acts as the paging marker; a progress or error row sits at the end.
     */
    override fun isProgress(list: List<OrderReport>)
        : Boolean = list.lastOrNull()?.isProgress == true

    override fun isError(list: List<OrderReport>)
        : Boolean = list.lastOrNull()?.isError == true


    override fun setProgress(list: ArrayList<OrderReport>) {
        // Replaces the trailing row instead of adding one; throws on an empty list, so callers
        // must pass a non-empty one.
        list[list.lastIndex] = OrderReport(isProgress = true)
    }

    override fun addProgress(list: ArrayList<OrderReport>) {
        list.add(OrderReport(isProgress = true))
    }

    override fun setError(list: ArrayList<OrderReport>) {
        list[list.lastIndex] = OrderReport(isError = true)
    }

    override fun addError(list: ArrayList<OrderReport>) {
        list.add(OrderReport(isError = true))
    }
}
