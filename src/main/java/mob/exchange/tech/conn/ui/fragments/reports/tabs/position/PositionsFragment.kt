/*
 * Shows the user's margin and futures positions in a report tab and lets each row open margin
 * transfer, close the position or change its leverage. onViewCreated starts PositionsViewModel,
 * wires the list and pull-to-refresh, and observes LiveData for progress, the position list, close
 * results, load errors and the close dialog. The parent ReportsFragment supplies the search text,
 * and its page show and hide callbacks start and stop the view model alongside the view lifecycle.
 * Tab clicks and setTradeType both go to viewModel.setTradeType, and the selectedTradeType
 * observer selects the tab at index 0 for margin and 1 for futures.
 */
package mob.exchange.tech.conn.ui.fragments.reports.tabs.position

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.card.MaterialCardView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.domain.models.margin.MarginPositionFull
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.dialogs.ClosePositionDialog
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.margin.transfer.TransferMarginFragment
import mob.exchange.tech.conn.ui.fragments.reports.ReportsFragment
import mob.exchange.tech.conn.ui.fragments.reports.filter.FilterData
import mob.exchange.tech.conn.ui.fragments.reports.tabs.ReportTab
import mob.exchange.tech.conn.ui.fragments.trades.futures.leverage.LeverageDialog
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.visible
import org.koin.androidx.viewmodel.ext.android.viewModel

class PositionsFragment :
    BaseFragmentNavigation(R.layout.fragment_report_order),
    ReportTab {

    val viewModel: PositionsViewModel by viewModel()
    /**
     * Built on first use in onViewCreated; the three lambdas are, in order, the row's transfer,
     * close and leverage actions.
     */
    private val recyclerAdapter by lazy {
        PositionsAdapter(
            { item -> Navigation.goForward(TransferMarginFragment.newInstance(item.symbol)) },
            { item -> viewModel.closePositionClicked(item) },
            { item -> openLeverageDialog(item) }
        )
    }
    /**
     * Null when the parent is not a ReportsFragment; then no search text is pushed on creation or
     * refresh.
     */
    private val reportsFragment get() = parentFragment as? ReportsFragment

    /**
     * Holds the last shown snackbar so onPause can dismiss it.
     */
    private var snackbar: Snackbar? = null
    private var closePositionDialog: ClosePositionDialog? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewModel.start()

        // On confirm, the dialog's live-value observers are removed before closing, so the dialog
        // stops getting updates; they are added again each time showClosePositionDialog fires.
        closePositionDialog = ClosePositionDialog(requireContext()).apply {
            setOnPlaceOrderClick { closedPosition ->
                viewModel.dataClosePositionDialog.removeObservers(viewLifecycleOwner)
                viewModel.closePosition(closedPosition)
            }
        }

        requireView().findViewById<RecyclerView>(R.id.rvOrders).adapter = recyclerAdapter

        // Refresh re-sends the parent's current search text to the view model instead of calling a
        // separate reload.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout).setOnRefreshListener {
            reportsFragment?.searchText?.also { viewModel.onTextChanged(it) }
        }

        viewModel.progress.observe(viewLifecycleOwner) { isProgress ->
            if (isProgress) {
                requireView().findViewById<ProgressBar>(R.id.progress).visible()
            } else {
                requireView().findViewById<ProgressBar>(R.id.progress).gone()
            }
        }
        viewModel.positions.observe(viewLifecycleOwner) {
            // Each emission ends the refresh spinner and makes the list visible again after an
            // update error has hidden it.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing = false
            requireView().findViewById<RecyclerView>(R.id.rvOrders).visible()
            // An empty list keeps the RecyclerView visible but overlays the no-positions text.
            if (it.isEmpty()) {
                requireView().findViewById<TextView>(R.id.tvEmpty).text =
                    getString(R.string.no_positions)
                requireView().findViewById<TextView>(R.id.tvEmpty).visible()
            } else {
                requireView().findViewById<TextView>(R.id.tvEmpty).gone()
            }
            recyclerAdapter.setItems(it)
        }
        // The closed position supplies the format arguments: base currency, quote currency after
        // Formatter.removePerp, then quantity.
        viewModel.closePositionSuccess.observe(viewLifecycleOwner) { data ->
            data.doOnce { position ->
                showSnackbar(
                    R.string.success_close_position,
                    position.baseCurrency,
                    Formatter.removePerp(position.quoteCurrency),
                    position.quantity
                )
            }
        }
        viewModel.closePositionError.observe(viewLifecycleOwner) { data ->
            data.doOnce { position ->
                showSnackbar(
                    R.string.error_close_position,
                    position.baseCurrency,
                    Formatter.removePerp(position.quoteCurrency),
                    position.quantity
                )
            }
        }
        // Acts only when action.once is true: hides the list and reuses tvEmpty for the
        // cannot-upload message.
        viewModel.updatePositionError.observe(viewLifecycleOwner) { action ->
            if (action.once) {
                requireView().findViewById<RecyclerView>(R.id.rvOrders).gone()
                requireView().findViewById<TextView>(R.id.tvEmpty).text =
                    getString(R.string.cannot_upload)
                requireView().findViewById<TextView>(R.id.tvEmpty).visible()
            }
        }
        viewModel.showClosePositionDialog.observe(viewLifecycleOwner) { data ->
            data.doOnce { position ->
                closePositionDialog?.show(position)
                // This observer is registered inside the one-shot show and removed in the dialog's
                // confirm handler; each triple is passed in order to updateValues.
                viewModel.dataClosePositionDialog.observe(viewLifecycleOwner) { triple ->
                    closePositionDialog!!.updateValues(
                        triple.first,
                        triple.second,
                        triple.third
                    )
                }
            }
        }

        // Syncs with the parent's search text at creation so the list starts filtered.
        reportsFragment?.searchText?.also { viewModel.onTextChanged(it) }
        setupTabLayout()

        // Maps the trade type back to a tab index that matches the add order in setupTabLayout;
        // other values leave the selection unchanged.
        viewModel.selectedTradeType.observe(viewLifecycleOwner) {
            if (it == FilterData.Trades.MARGIN) requireView().findViewById<TabLayout>(R.id.tlOrders)?.getTabAt(
                0
            )?.select()
            else if (it == FilterData.Trades.FUTURES) requireView().findViewById<TabLayout>(R.id.tlOrders)
                ?.getTabAt(1)?.select()
        }
    }

    /**
     * The listener is registered under "resultLeverage" before the dialog is shown and captures
     * item, so the returned leverage is applied to that position.
     */
    fun openLeverageDialog(item: MarginPositionFull) {
        childFragmentManager.setFragmentResultListener(
            "resultLeverage",
            this
        ) { _, bundle: Bundle ->
            val result = bundle.getInt("resultLeverage")
            viewModel.setSelectedLeverage(item, result)
        }

        // The leverage string is parsed for the dialog's initial value: "10" gives 10, and a
        // non-numeric value such as "10x" gives 0.
        LeverageDialog.getInstance(item.symbol, item.leverage.toIntOrNull() ?: 0, item.config)
            .show(childFragmentManager, null)
    }

    private fun setupTabLayout() {
        val tabs = mutableListOf<TabLayout.Tab>()

        requireView().findViewById<TabLayout>(R.id.tlOrders).newTab()
            .setText(R.string.margin).also { tabs.add(it) }

        requireView().findViewById<TabLayout>(R.id.tlOrders).newTab()
            .setText(R.string.futures).also { tabs.add(it) }

        if (tabs.size == 1) requireView().findViewById<MaterialCardView>(R.id.cardTab).visibility =
            View.GONE

        val tabLayout = requireView().findViewById<TabLayout>(R.id.tlOrders)
        tabs.forEach { tabLayout.addTab(it) }

        requireView().findViewById<TabLayout>(R.id.tlOrders)
            .addOnTabSelectedListener(object
                : TabLayout.OnTabSelectedListener {
                override fun onTabReselected(tab: TabLayout.Tab?) {
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                }

                override fun onTabSelected(tab: TabLayout.Tab?) {
                    val tabName = tab?.text

                    // Tabs are matched by their text against the same string resources used to
                    // create them, so the labels and this check stay in step.
                    when (tabName) {
                        getString(R.string.margin) -> viewModel.setTradeType(FilterData.Trades.MARGIN)
                        getString(R.string.futures) -> viewModel.setTradeType(FilterData.Trades.FUTURES)
                    }
                }

            })
    }

    /**
     * Entry point for the host: true selects FUTURES, false selects MARGIN.
     */
    fun setTradeType(isFutures: Boolean) {
        viewModel.setTradeType(if (isFutures) FilterData.Trades.FUTURES else FilterData.Trades.MARGIN)
    }

    override fun onPause() {
        super.onPause()
        // Stops a LENGTH_LONG snackbar from staying up after the fragment leaves the foreground.
        snackbar?.dismiss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the start() in onViewCreated.
        viewModel.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The dialog is cleaned up on fragment destroy, not view destroy, so one instance lives
        // until onViewCreated replaces it.
        closePositionDialog?.onCleared()
    }

    override fun onSearchChange(search: String) {
        viewModel.onTextChanged(search)
    }

    /**
     * Filters are ignored; the trade type arrives through setTradeType instead.
     */
    override fun onFilterChange(filter: FilterData) {
    }

    /**
     * Parent page visibility drives start and stop in addition to the view lifecycle.
     */
    override fun onRootOrderPageIsShowed() {
        viewModel.start()
    }

    override fun onRootOrderPageIsHidden() {
        viewModel.stop()
    }

    private fun showSnackbar(stringId: Int, vararg args: Any?) {
        // Does nothing once the view is gone; args are spread as format arguments to getString.
        view?.let { v ->
            val snackbar = Snackbar.make(
                v, getString(stringId, *args),
                Snackbar.LENGTH_LONG
            ).apply {
                setAction(getString(R.string.ok)) {
                    dismiss()
                }
            }
            snackbar.show()
            this.snackbar = snackbar
        }
    }
}
