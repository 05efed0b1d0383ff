/*
 * Shows the paginated list of filled orders inside the reports screen, using a Koin view model
 * picked by the filled-order qualifier. The view model's progress, dataList and error LiveData
 * switch between the spinner, the list, the empty text and the retry button. The adapter is
 * rebuilt each time progress ends and dropped while it runs. A scroll listener asks for the next
 * page near the end of the list. The parent ReportsFragment's search text and filter are applied
 * when the view is created and later through the ReportTab callbacks, and the spot, margin and
 * futures tabs set the trade type.
 */
package mob.exchange.tech.conn.ui.fragments.reports.tabs.order.filled

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.tabs.TabLayout
import kotlinx.android.synthetic.main.fragment_report_order.*
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.di.ReportPaginationViewModelTag
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.reports.ReportsFragment
import mob.exchange.tech.conn.ui.fragments.reports.filter.FilterData
import mob.exchange.tech.conn.ui.fragments.reports.tabs.PaginationScrollListener
import mob.exchange.tech.conn.ui.fragments.reports.tabs.ReportTab
import mob.exchange.tech.conn.ui.fragments.reports.tabs.order.OrderAdapter
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.isVisible
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.extensions.visible
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.qualifier.named

class FilledOrdersFragment : BaseFragmentNavigation(R.layout.fragment_report_order), ReportTab {

    /**
     * Lazy, so the qualified view model is resolved on first use, which is the start call in
     * onViewCreated.
     */
    private val viewModel by lazy {
        getViewModel<FilledOrdersViewModel>(named(ReportPaginationViewModelTag.FILLED_ORDER.tag))
    }

    /**
     * Null when the parent is not a ReportsFragment, and then the initial search and filter are
     * skipped.
     */
    private val reportsFragment: ReportsFragment? get() = parentFragment as? ReportsFragment

    /**
     * Non-null only between a progress=false emission and the next progress=true emission, so the
     * assignment in onViewCreated may set a null adapter.
     */
    private var adapter: OrderAdapter? = null
    private var scrollListener: PaginationScrollListener? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        viewModel.start()

        rvOrders.adapter = adapter

        // A visible retry button means the last load failed, so pull-to-refresh runs a full
        // loadData instead of refreshData.
        swipeLayout.setOnRefreshListener {
            if (btnRefresh.isVisible) {
                btnRefresh.gone()
                viewModel.loadData()
            } else {
                viewModel.refreshData()
            }
        }
        btnRefresh.setOnButtonClicked {
            progress.visible()
            btnRefresh.gone()
            viewModel.loadData()
        }

        setEndOfListListener()

        // Every emission hides the empty text and the retry button. True drops the adapter and
        // hides the list. False builds a fresh adapter that the next dataList emission fills.
        viewModel.progress.observe(viewLifecycleOwner) {
            tvEmpty.gone()
            btnRefresh.gone()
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

        viewModel.dataList.observe(viewLifecycleOwner) { value ->

            if (value.isEmpty()) {
                tvEmpty.visible()
            } else {
                tvEmpty.gone()
            }

            adapter?.setOrders(value)

            // Posted so the list-end check runs after the new items have been laid out.
            rvOrders.post { scrollListener?.checkListEnd() }

            swipeLayout?.isRefreshing = false
        }

        viewModel.error.observe(viewLifecycleOwner) {
            if (it) {
                showError()
            } else {
                hideError()
            }
        }

        // Search is applied before the filter, so a tab created after the user typed or filtered
        // starts with both already in place.
        reportsFragment?.searchText?.also(viewModel::filter)
        reportsFragment?.filterData?.also(viewModel::filter)

        setupTabLayout()
    }

    override fun onFilterChange(filter: FilterData) {
        viewModel.filter(filter)
    }

    override fun onSearchChange(search: String) {
        viewModel.filter(search)
    }

    private fun setupTabLayout() {
        val tabs = mutableListOf<TabLayout.Tab>()
        tabs.add(tlOrders.newTab().setText(R.string.spot))
        tabs.add(tlOrders.newTab().setText(R.string.margin))
        tabs.add(tlOrders.newTab().setText(R.string.futures))
        if (tabs.size == 1) {
            cardTab.visibility = View.GONE
        }
        tabs.forEach {
            tlOrders.addTab(it)
        }
        // The listener is attached after the tabs, so TabLayout's automatic selection of the first
        // added tab does not reach setTradeType. Tabs are matched by their shown text against the
        // same string resources.
        tlOrders.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                val tabText = tab?.text
                if (tabText == getString(R.string.spot)) {
                    viewModel.setTradeType(FilterData.Trades.SPOT)
                } else if (tabText == getString(R.string.margin)) {
                    viewModel.setTradeType(FilterData.Trades.MARGIN)
                } else if (tabText == getString(R.string.futures)) {
                    viewModel.setTradeType(FilterData.Trades.FUTURES)
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }
        })
    }

    /**
     * The parent calls these as the orders page is shown or hidden, so loading runs only while the
     * page is visible.
     */
    override fun onRootOrderPageIsShowed() {
        viewModel.start()
    }

    override fun onRootOrderPageIsHidden() {
        viewModel.stop()
    }

    /**
     * Removes the scroll listener and stops the view model. The adapter field is not cleared here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        removeEndOfListListener()
        viewModel.stop()
    }

    private fun setAdapter() {
        adapter = OrderAdapter(isActive = false).apply {
            // Any refresh request from the adapter loads the next page.
            setOnRefresh { viewModel.loadNewPart() }
        }
        adapter?.setOnInsertToTop {
            // Keep the list pinned to the top when new items arrive while the first item is visible
            val firstVisible = rvOrders?.layoutManager as? LinearLayoutManager
            // The elvis binds tighter than ==, so a missing LinearLayoutManager gives -1 and no
            // scroll happens.
            if (firstVisible?.findFirstVisibleItemPosition() ?: -1 == 0) {
                rvOrders.smoothScrollToPosition(0)
            }
        }
        rvOrders.adapter = adapter
    }

    private fun removeAdapter() {
        // Clears the callback so the dropped adapter cannot trigger loadNewPart.
        adapter?.setOnRefresh(null)
        adapter = null
        rvOrders.adapter = null
    }

    private fun showError() {
        // The toast appears only while resumed, so an error on a hidden tab just swaps the views.
        if (isResumed) {
            showToast(R.string.something_went_wrong)
        }
        swipeLayout.isRefreshing = false
        progress.gone()
        btnRefresh.visible()
        rvOrders.gone()
        tvEmpty.gone()
    }

    private fun hideError() {
        swipeLayout.isRefreshing = false
        progress.gone()
        btnRefresh.gone()
        rvOrders.visible()
        tvEmpty.gone()
    }

    private fun setEndOfListListener() {
        // The cast is unchecked, so rvOrders must already have a LinearLayoutManager when this
        // runs.
        val manager = rvOrders.layoutManager as LinearLayoutManager
        scrollListener = object : PaginationScrollListener(manager) {
            override fun loadMoreItems() {
                // Skips loading when the last page is reached, a page is already loading, or the
                // last page failed.
                if (!viewModel.isLastEntities && !viewModel.paginationIsProgress && !viewModel.paginationIsError) {
                    viewModel.loadNewPart()
                }
            }
        }
        scrollListener?.also(rvOrders::addOnScrollListener)
    }


    private fun removeEndOfListListener() {
        scrollListener?.also(rvOrders::removeOnScrollListener)
    }
}
