/*
 * Filters trade reports by pair text and optional order side, and marks the list tail with
 * placeholder progress or error rows, which isProgress and isError detect on the last element.
 */
package mob.exchange.tech.conn.ui.fragments.reports.tabs.trade

import mob.exchange.tech.conn.domain.interactors.reports.IReportPaginationInteractor
import mob.exchange.tech.conn.ui.fragments.reports.tabs.ReportPaginationViewModel

class TradesHistoryViewModel(tradesInteractor: IReportPaginationInteractor<TradeReport>) :
    ReportPaginationViewModel<TradeReport>(tradesInteractor) {



  /**
   * The slash is stripped and the match ignores case, so "eth/b" finds ETH plus BTC; a null filter
   * or null side keeps every side.
   */
  override fun getFilteredList(list: List<TradeReport>): List<TradeReport> =
    list.filter {
      (it.baseCurrency + it.quoteCurrency).contains(searchText.replace("/",""), true) &&
          it.side == (filterData?.orderSide ?: it.side)
    }

  override fun List<TradeReport>.isProgress() = lastOrNull()?.isProgress == true
  override fun List<TradeReport>.isError() = lastOrNull()?.isError == true

  /**
   * Replaces the last row, so the list must be non-empty.
   */
  override fun ArrayList<TradeReport>.setProgress() {
    this[lastIndex] = TradeReport(isProgress = true)
  }

  override fun ArrayList<TradeReport>.addProgress() {
    add(TradeReport(isProgress = true))
  }

  override fun ArrayList<TradeReport>.setError() {
    this[lastIndex] = TradeReport(isError = true)
  }

  override fun ArrayList<TradeReport>.addError() {
    add(TradeReport(isError = true))
  }
}
