/*
 * Shows a paged trades report tab with spot, margin and futures sub-tabs, and renders the output
 * of a TradesHistoryViewModel into a RecyclerView. onViewCreated starts the view model and wires
 * up swipe-to-refresh, the retry button and end-of-list paging. It also registers three LiveData
 * observers: progress swaps the adapter out and back in, dataList fills the adapter, and error
 * switches between the list and the retry state. Search text and filters from a parent
 * ReportsFragment are passed to the view model on creation, and later through the ReportTab
 * callbacks. The view model is started when the view is created or the root page is shown, and
 * stopped when the page is hidden or the view is destroyed.
 */
package mob.exchange.tech.conn.ui.fragments.reports.tabs.trade

import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.tabs.TabLayout

import kotlinx.android.synthetic.main.fragment_report_order.*

import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.di.ReportPaginationViewModelTag
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.reports.ReportsFragment
import mob.exchange.tech.conn.ui.fragments.reports.filter.FilterData
import mob.exchange.tech.conn.ui.fragments.reports.tabs.PaginationScrollListener
import mob.exchange.tech.conn.ui.fragments.reports.tabs.ReportTab
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.isVisible
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.extensions.visible

class TradesHistoryFragment : BaseFragmentNavigation(R.layout.fragment_report_order),
    ReportTab {

    /**
     * This is null while progress is true and is rebuilt each time progress turns false, which is
     * why every call through it is null-safe.
     */
    private var adapter: TradeAdapter? = null
    /**
     * Koin's viewModel delegate ties this instance to the fragment's ViewModelStore, so it
     * outlives view recreation.
     */
    private val viewModel: TradesHistoryViewModel by viewModel(named(ReportPaginationViewModelTag.TRADE.tag))

    /**
     * This is set once in setEndOfListListener, and the dataList observer asks it to re-check the
     * list end after every update.
     */
    private var scrollListener: PaginationScrollListener?= null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewModel.start()

        // A visible retry button means the last load failed, so a pull does a full loadData
        // instead of refreshData.
        swipeLayout.setOnRefreshListener {
            if(btnRefresh.isVisible()){
                btnRefresh.gone()
                viewModel.loadData()
            }
            else{
                viewModel.refreshData()
            }
        }

        btnRefresh.setOnButtonClicked {
            progress.visible()
            btnRefresh.gone()
            viewModel.loadData()
        }

        setEndOfListListener()

        // While loading, the adapter is detached. When loading ends, a fresh empty TradeAdapter is
        // attached, so items appear again only on the next dataList emission.
        viewModel.progress.observe(viewLifecycleOwner) {
            tvEmpty.gone()
            if (it) {
                progress.visible()
                removeAdapter()
                rvOrders.gone()
            } else {
                progress.gone()
                setAdapter()
                rvOrders.visible()
            }
        }

        viewModel.dataList.observe(viewLifecycleOwner) {
            swipeLayout.isRefreshing = false
            if (it.isEmpty()) {
                tvEmpty.visible()
            } else {
                tvEmpty.gone()
            }
            // If progress is still true, the adapter is null and this list is not shown.
            adapter?.setTrades(it, viewModel.getHistoryType())
            // The check is posted so it runs after the RecyclerView has laid out the new items.
            rvOrders.post {
                scrollListener?.checkListEnd()
            }
        }

        viewModel.error.observe(viewLifecycleOwner) {
            if (it) {
                showError()
            } else {
                hideError()
            }
        }

        // Both filter overloads are applied, search first, so a recreated view keeps the parent's
        // current criteria.
        getReportsFragment()?.searchText?.let { viewModel.filter(it) }
        getReportsFragment()?.filterData?.let { viewModel.filter(it) }

        setupTabLayout()

        // Indices follow the order used in setupTabLayout: 0 is spot, 1 margin, 2 futures. Spot
        // needs no call because the first added tab is selected by default, before the listener
        // exists. Selecting 1 or 2 here fires onTabSelected and so calls setTradeType.
        when {
            viewModel.getHistoryType() == FilterData.Trades.MARGIN -> {
                tlOrders?.getTabAt(1)?.select()
            }

            viewModel.getHistoryType() == FilterData.Trades.FUTURES -> {
                tlOrders?.getTabAt(2)?.select()
            }
        }
    }

    /**
     * Both ReportTab callbacks forward to the overloaded filter, so search and filter changes
     * re-query the same view model.
     */
    override fun onFilterChange(filter: FilterData) {
        viewModel.filter(filter)
    }

    override fun onSearchChange(search: String) {
        viewModel.filter(search)
    }

    /**
     * The start and stop calls are paired with the page visibility callbacks and with
     * onDestroyView.
     */
    override fun onRootOrderPageIsShowed() {
        viewModel.start()
    }

    override fun onRootOrderPageIsHidden() {
        viewModel.stop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewModel.stop()
    }

    private fun setupTabLayout(){
        val listTabs = mutableListOf<TabLayout.Tab>()

        val tabSpot = tlOrders.newTab().setText(R.string.spot)
        listTabs.add(tabSpot)

        val tabMargin = tlOrders.newTab().setText(R.string.margin)
        listTabs.add(tabMargin)

        val tabFutures = tlOrders.newTab().setText(R.string.futures)
        listTabs.add(tabFutures)

        if(listTabs.size == 1){
            cardTab.visibility = View.GONE
        }

        listTabs.forEach { tab ->
            tlOrders.addTab(tab)
        }

        tlOrders.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {

                Log.e("onTabSelected", ">>>>>>>>" + tab?.text)

                // Tabs are matched by their displayed text against string resources, so the three
                // labels must stay distinct.
                when (tab?.text) {
                    getString(R.string.spot) -> {
                        viewModel.setTradeType(FilterData.Trades.SPOT)
                    }
                    getString(R.string.margin) -> {
                        viewModel.setTradeType(FilterData.Trades.MARGIN)
                    }
                    getString(R.string.futures) -> {
                        viewModel.setTradeType(FilterData.Trades.FUTURES)
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }
        })
    }

    private fun setAdapter() {
        adapter = TradeAdapter()
        adapter?.setClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.OrdersTradeItemClicked)
            openTradeDetail(it)
        }

        // Keep the list pinned to the top when new items arrive while the first item is visible
        adapter?.setOnInsertToTop {
            // The fallback of -1 also covers a missing or non-linear layout manager. In that case,
            // as with an empty list's NO_POSITION, no scroll happens.
            val manager = rvOrders?.layoutManager as? LinearLayoutManager
            val position = manager?.findFirstVisibleItemPosition() ?: -1
            if (position == 0) {
                rvOrders.smoothScrollToPosition(0)
            }
        }

        adapter?.setOnRefresh {
            viewModel.loadNewPart()
        }

        rvOrders.adapter = adapter
    }

    private fun removeAdapter() {
        // The callbacks are cleared before the reference is dropped, so the detached adapter no
        // longer reaches the view model or opens dialogs.
        adapter?.setClickListener(null)
        adapter?.setOnRefresh(null)
        adapter = null
        rvOrders.adapter = null
    }

    private fun getReportsFragment(): ReportsFragment? {
        val parent = parentFragment
        return if (parent != null && parent is ReportsFragment) {
            parent
        } else {
            null
        }
    }

    private fun showError() {
        // A toast is shown only while the fragment is resumed. Errors that arrive while the tab is
        // hidden just switch the layout to the retry state.
        if(isResumed) {
            showToast(R.string.something_went_wrong)
        }
        progress.gone()
        swipeLayout?.isRefreshing = false
        btnRefresh?.visible()
        rvOrders?.gone()
        tvEmpty.gone()
    }

    private fun hideError() {
        progress.gone()
        swipeLayout?.isRefreshing = false
        btnRefresh?.gone()
        rvOrders?.visible()
        tvEmpty.gone()
    }

    private fun openTradeDetail(trade: TradeReport) {
        // The dialog is hosted by childFragmentManager, so it belongs to this fragment rather than
        // to the activity.
        TradeDetailBottomDialog
            .getInstance(trade)
            .show(childFragmentManager, "TradeDetailBottomDialog")
    }

    private fun setEndOfListListener() {
        // The cast assumes the layout inflates rvOrders with a LinearLayoutManager, and it throws
        // otherwise.
        val layoutManager =
            rvOrders.layoutManager as LinearLayoutManager
        scrollListener = object : PaginationScrollListener(layoutManager) {
            override fun loadMoreItems() {
                // A page is requested only when more entities remain and no page request is
                // running or has failed. After a failed page, scrolling alone requests nothing
                // more.
                val needMore = !viewModel.isLastEntities
                val needProgress = !viewModel.getPaginationIsProgress() && !viewModel.getPaginationIsError()
                if (needMore && needProgress) {
                    viewModel.loadNewPart()
                }
            }
        }
        rvOrders.addOnScrollListener(scrollListener!!)
    }
}
