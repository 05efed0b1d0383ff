/*
 * Shows the active-orders tab of the reports screen. It is a list backed by ActiveOrdersViewModel,
 * with pull-to-refresh, a retry button, a cancel confirmation dialog and a spot/margin/futures tab
 * strip. onViewCreated wires the listeners and observers, and the view model's progress, orders
 * and error streams decide which of the progress bar, list, empty text and retry button are
 * visible. The adapter is dropped while progress is true and rebuilt when it ends, so orders
 * delivered during loading reach no adapter. The parent ReportsFragment passes search, filter and
 * page visibility through the ReportTab callbacks, which filter, start or stop the view model.
 */
package mob.exchange.tech.conn.ui.fragments.reports.tabs.order.active

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.card.MaterialCardView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.domain.models.common.single_event.Action
import mob.exchange.tech.conn.domain.models.common.single_event.OneTimeData
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.reports.ReportsFragment
import mob.exchange.tech.conn.ui.fragments.reports.filter.FilterData
import mob.exchange.tech.conn.ui.fragments.reports.tabs.ReportTab
import mob.exchange.tech.conn.ui.fragments.reports.tabs.order.OrderAdapter
import mob.exchange.tech.conn.ui.fragments.reports.tabs.order.OrderReport
import mob.exchange.tech.conn.ui.views.ProgressButtonView
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.isVisible
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.extensions.visible
import org.koin.androidx.viewmodel.ext.android.viewModel

class ActiveOrdersFragment : BaseFragmentNavigation(R.layout.fragment_report_order), ReportTab {

    private val viewModel: ActiveOrdersViewModel by viewModel()
    private var adapter: OrderAdapter? = null
    /**
     * Resolved again on each access. It is null when the parent is not a ReportsFragment, and then
     * the initial search and filter below are skipped.
     */
    private val reportsFragment: ReportsFragment? get() = parentFragment as? ReportsFragment
    /**
     * Holds the last snackbar shown so that onPause can dismiss it.
     */
    private var snackbar: Snackbar? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Runs on every view creation and is paired with stop in onDestroyView and
        // onRootOrderPageIsHidden.
        viewModel.start()

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout).setOnRefreshListener {
            // A visible retry button means the last load failed, so a pull hides the button and
            // does a full load; otherwise the current list is only refreshed.
            if (requireView().findViewById<ProgressButtonView>(R.id.btnRefresh).isVisible) {
                requireView().findViewById<ProgressButtonView>(R.id.btnRefresh).gone()
                viewModel.loadOrders()
            } else viewModel.refreshOrders()
        }
        requireView().findViewById<ProgressButtonView>(R.id.btnRefresh).setOnButtonClicked {
            // Shows the full-screen progress bar at once, before the view model reports progress.
            requireView().findViewById<ProgressBar>(R.id.progress).visible()
            requireView().findViewById<ProgressButtonView>(R.id.btnRefresh).gone()
            viewModel.loadOrders()
        }

        // Every progress change hides the empty text and the retry button. True tears down the
        // adapter and hides the list. False builds a fresh adapter, so the list stays empty until
        // the next orders value arrives.
        viewModel.progress.observe(viewLifecycleOwner) {
            requireView().findViewById<TextView>(R.id.tvEmpty).gone()
            requireView().findViewById<ProgressButtonView>(R.id.btnRefresh).gone()
            if (it) {
                requireView().findViewById<ProgressBar>(R.id.progress).visible()
                removeAdapter()
                requireView().findViewById<RecyclerView>(R.id.rvOrders).gone()
            } else {
                requireView().findViewById<ProgressBar>(R.id.progress).gone()
                setAdapter()
                requireView().findViewById<RecyclerView>(R.id.rvOrders).visible()
            }
        }

        viewModel.orders.observe(viewLifecycleOwner) {
            // The empty text follows only the list size. The swipe spinner is stopped on every
            // delivery, because a refresh ends here.
            if (it.isEmpty()) {
                requireView().findViewById<TextView>(R.id.tvEmpty).visible()
            } else {
                requireView().findViewById<TextView>(R.id.tvEmpty).gone()
            }
            adapter?.setOrders(it)
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing = false
        }

        viewModel.ordersError.observe(viewLifecycleOwner) {
            if (it) {
                showError()
            } else {
                hideError()
            }
        }

        viewModel.orderCancellation.observe(viewLifecycleOwner) {
            // once is read only while the fragment is resumed, so an event that arrives at another
            // time is left unread. For example, base BTC gives a message that starts "BTC/" and
            // then the quote currency as returned by Formatter.removePerp.
            if (isResumed) {
                val data = (it as OneTimeData<OrderReport>).once ?: return@observe
                val title = "${data.baseCurrency}/${Formatter.removePerp(data.quoteCurrency)}"
                val message = getString(R.string.order_cancelled_msg)
                showSnackbar("$title: $message")
            }
        }

        viewModel.cancelOrderError.observe(viewLifecycleOwner) {
            // The && short-circuits, so the Action is consumed only when a toast can be shown.
            if (isResumed && (it as Action).once) {
                showToast(R.string.something_went_wrong)
            }
        }

        // Applies the parent's current search and filter, so a recreated view starts with the same
        // criteria as its siblings.
        reportsFragment?.searchText?.let { viewModel.filter(it) }
        reportsFragment?.filterData?.let { viewModel.filter(it) }

        setupTabLayout()

        // Indices 0, 1 and 2 follow the order in which setupTabLayout adds the tabs, so both
        // places must change together.
        viewModel.selectedTradeType.observe(viewLifecycleOwner){
            when(it){
                FilterData.Trades.SPOT -> {
                    requireView().findViewById<TabLayout>(R.id.tlOrders)?.getTabAt(0)?.select()
                }
                FilterData.Trades.MARGIN -> {
                    requireView().findViewById<TabLayout>(R.id.tlOrders)?.getTabAt(1)?.select()
                }
                FilterData.Trades.FUTURES -> {
                    requireView().findViewById<TabLayout>(R.id.tlOrders)?.getTabAt(2)?.select()
                }
                else -> {}
            }
        }
    }

    /**
     * Keeps a long snackbar from outliving the visible page.
     */
    override fun onPause() {
        super.onPause()
        snackbar?.dismiss()
    }

    override fun onFilterChange(filter: FilterData) {
        viewModel.filter(filter)
    }

    override fun onSearchChange(search: String) {
        viewModel.filter(search)
    }

    /**
     * The parent's page visibility starts and stops the view model, so it does no work while the
     * page is hidden.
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

    /**
     * False maps to MARGIN; this entry point never selects SPOT.
     */
    fun setTradeType(isFutures: Boolean) {
        viewModel.setTradeType(
            if (isFutures) FilterData.Trades.FUTURES
            else FilterData.Trades.MARGIN
        )
    }

    private fun setAdapter() {
        // Each call replaces the adapter. A cancel click opens the dialog with that order's
        // clientOrderId.
        adapter = OrderAdapter(true)
        requireView().findViewById<RecyclerView>(R.id.rvOrders).setAdapter(adapter)
        adapter?.setOnCancelClickListener {
            showCancelOrderDialog(it.clientOrderId)
        }
    }

    private fun removeAdapter() {
        // Clears the listener before the reference is dropped, so the old adapter holds no
        // callback into this fragment.
        adapter?.setOnCancelClickListener(null)
        adapter = null
        requireView().findViewById<RecyclerView>(R.id.rvOrders).setAdapter(null)
    }

    private fun showCancelOrderDialog(clientOrderId: String) {
        // Cancels only on the positive button. The outcome comes back through orderCancellation or
        // cancelOrderError, not here.
        AlertDialog.Builder(requireContext())
            .setMessage(getString(R.string.cancel_order_question))
            .setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                viewModel.cancelOrder(clientOrderId)
                dialog.dismiss()
            }
            .setNegativeButton(getString(R.string.dismiss)) { dialog, _ ->
                dialog.dismiss()
            }
            .create()
            .show()
    }

    private fun setupTabLayout() {
        val tabs =
            listOf(
                requireView().findViewById<TabLayout>(R.id.tlOrders).newTab().setText(R.string.spot),
                requireView().findViewById<TabLayout>(R.id.tlOrders).newTab().setText(R.string.margin),
                requireView().findViewById<TabLayout>(R.id.tlOrders).newTab().setText(R.string.futures)
            )
        if (tabs.size == 1) requireView().findViewById<MaterialCardView>(R.id.cardTab).visibility = View.GONE
        tabs.forEach { requireView().findViewById<TabLayout>(R.id.tlOrders).addTab(it) }
        requireView().findViewById<TabLayout>(R.id.tlOrders).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) = Unit
            override fun onTabUnselected(tab: TabLayout.Tab?) = Unit
            // Matches the tab by its displayed text against the same string resources, so a tab
            // whose text matches none of them changes nothing.
            override fun onTabSelected(tab: TabLayout.Tab?) {
                val name = tab?.text
                when (name) {
                    getString(R.string.spot) -> viewModel.setTradeType(FilterData.Trades.SPOT)
                    getString(R.string.margin) -> viewModel.setTradeType(FilterData.Trades.MARGIN)
                    getString(R.string.futures) -> viewModel.setTradeType(FilterData.Trades.FUTURES)
                }
            }
        })
    }

    private fun showError() {
        // The toast shows only when resumed, but the views are always switched to the retry state:
        // no spinners, no list and no empty text.
        if (isResumed) showToast(R.string.something_went_wrong)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing = false
        requireView().findViewById<ProgressBar>(R.id.progress).gone()
        requireView().findViewById<ProgressButtonView>(R.id.btnRefresh)?.visible()
        requireView().findViewById<RecyclerView>(R.id.rvOrders)?.gone()
        requireView().findViewById<TextView>(R.id.tvEmpty).gone()
    }

    private fun hideError() {
        // Restores the list after an error and leaves the retry button and both spinners hidden.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing = false
        requireView().findViewById<ProgressBar>(R.id.progress).gone()
        requireView().findViewById<ProgressButtonView>(R.id.btnRefresh)?.gone()
        requireView().findViewById<RecyclerView>(R.id.rvOrders)?.visible()
        requireView().findViewById<TextView>(R.id.tvEmpty).gone()
    }

    private fun showSnackbar(text: String) {
        // Returns without showing anything when the view is already destroyed.
        val view = view ?: return
        val snackbar = Snackbar.make(view, text, Snackbar.LENGTH_LONG)
        snackbar.setAction(getString(R.string.ok)) {
            snackbar.dismiss()
        }
        snackbar.show()
        // Only the newest snackbar is kept; an earlier one is replaced here without being
        // dismissed.
        this.snackbar = snackbar
    }
}
