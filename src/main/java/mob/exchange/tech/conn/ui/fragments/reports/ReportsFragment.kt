/*
 * Hosts the reports screen: a ViewPager of four tab fragments, a search field and a filter bottom
 * sheet. searchText and filterData here are the single shared state, and every search edit, filter
 * apply or reset, and visibility change is pushed to each attached ReportTab. The filter dialog is
 * built on first use and edits filterData in place. It calls back through
 * FilterBottomDialogListener, which also opens a date picker that writes the custom range into the
 * same object.
 */
package mob.exchange.tech.conn.ui.fragments.reports

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import java.util.Calendar
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.reports.filter.FilterBottomDialog
import mob.exchange.tech.conn.ui.fragments.reports.filter.FilterBottomDialogListener
import mob.exchange.tech.conn.ui.fragments.reports.filter.FilterData
import mob.exchange.tech.conn.ui.fragments.reports.tabs.ReportTab
import mob.exchange.tech.conn.ui.fragments.reports.tabs.order.active.ActiveOrdersFragment
import mob.exchange.tech.conn.ui.fragments.reports.tabs.order.filled.FilledOrdersFragment
import mob.exchange.tech.conn.ui.fragments.reports.tabs.position.PositionsFragment
import mob.exchange.tech.conn.ui.fragments.reports.tabs.trade.TradesHistoryFragment
import mob.exchange.tech.conn.ui.views.FilterInfoView
import mob.exchange.tech.conn.utils.Formatter

/**
 * Reports: active orders, order history, trade history and positions, with one search text and one
 * filter shared by every tab. Arguments may preset the search (a symbol or currency), open the
 * positions tab and choose the kind of trading.
 */
class ReportsFragment : BaseFragmentNavigation(R.layout.fragment_reports), FilterInfoView.FilterInfoClickListener {

    /**
     * Readable from outside but written only here: first from the arguments, then by each edit of
     * the search field.
     */
    var searchText: String? = null
        private set

    /**
     * Every field has its default except trades, which comes from the arguments. The dialog and
     * the tabs share this one object.
     */
    var filterData: FilterData? = null
        private set

    /**
     * Chooses which end of the custom range the next picked date writes: true for start, false for
     * end. The dialog sets it before showing the picker.
     */
    private var isFirstDateClicked = true
    /**
     * Kept across openings so the sheet shows the last state. Dropped in onDestroyView.
     */
    private var filterDialog: FilterBottomDialog? = null

    /**
     * Looked up on each use, so only tab fragments currently attached to the child manager are
     * notified.
     */
    private val tabs get() = childFragmentManager.fragments.filterIsInstance<ReportTab>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        searchText = arguments?.getString(SYMBOL_KEY)
        // A missing or wrongly typed trades argument falls back to SPOT.
        filterData = FilterData(trades = (arguments?.getSerializable(TRADES_KEY) as? FilterData.Trades) ?: FilterData.Trades.SPOT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setBottomNavigationVisibility(true)
        val titles = listOf(R.string.reports_tab_active, R.string.reports_tab_filled, R.string.reports_tab_trades, R.string.reports_tab_positions).map { getString(it) }
        val pager = view.findViewById<ViewPager>(R.id.vpReports)!!
        // A limit equal to the page count keeps every tab created, so each tab receives search and
        // filter changes, not only the visible one.
        pager.offscreenPageLimit = titles.size
        // With this behaviour, only the current page reaches RESUMED.
        pager.adapter = object : FragmentPagerAdapter(childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount() = titles.size
            override fun getPageTitle(position: Int) = titles[position]
            // Positions follow the title order, and any index from 3 up gives the positions tab.
            override fun getItem(position: Int): Fragment = when (position) {
                0 -> ActiveOrdersFragment()
                1 -> FilledOrdersFragment()
                2 -> TradesHistoryFragment()
                else -> PositionsFragment()
            }
        }
        view.findViewById<TabLayout>(R.id.tabReports)!!.setupWithViewPager(pager)
        // Runs only on a fresh start; after recreation the pager restores its own page.
        if (savedInstanceState == null && arguments?.getBoolean(POSITION_KEY) == true) pager.currentItem = 3

        view.findViewById<EditText>(R.id.etReportsSearch)!!.apply {
            // The preset text is set before the watcher is added, so it is not broadcast to the
            // tabs at startup.
            setText(searchText.orEmpty())
            doAfterTextChanged { text ->
                searchText = text?.toString().orEmpty()
                // An empty field sends an empty string, never null.
                tabs.forEach { it.onSearchChange(searchText.orEmpty()) }
            }
        }
        view.findViewById<FilterInfoView>(R.id.reports_filter_info)!!.clickListener = this
        view.findViewById<TextView>(R.id.btnReportsFilter)!!.setOnClickListener { onFilterViewClicked() }
    }

    override fun onVisibilityChanged(visibility: Boolean) {
        super.onVisibilityChanged(visibility)
        // Tells the tabs whether the whole reports page was shown or hidden.
        tabs.forEach { if (visibility) it.onRootOrderPageIsShowed() else it.onRootOrderPageIsHidden() }
    }

    /**
     * The first tap builds the dialog, and later taps reuse it.
     */
    override fun onFilterViewClicked() {
        (filterDialog ?: createFilterDialog().also { filterDialog = it }).show()
    }

    override fun onCloseFilterClicked() {
        // This clears the date, range and side but keeps the trading kind. The dialog resets the
        // same object again and redraws before the tabs receive it.
        filterData?.reset()
        filterDialog?.resetFilter()
        updateChildrenFilter()
    }

    override fun onDestroyView() {
        filterDialog?.dismiss()
        filterDialog = null
        super.onDestroyView()
    }

    private fun updateChildrenFilter() {
        // Returns early when no filter is set.
        val filter = filterData ?: return
        view?.findViewById<FilterInfoView>(R.id.reports_filter_info)?.setFilter(filter)
        tabs.forEach { it.onFilterChange(filter) }
    }

    private fun createFilterDialog(): FilterBottomDialog {
        // The dialog gets this same object and mutates it, so applying needs no copy back.
        val filter = filterData ?: FilterData().also { filterData = it }
        val dates = listOf(R.string.all, R.string.today, R.string.yesterday, R.string.one_week, R.string.custom).map { getString(it) }
        val dialog = FilterBottomDialog(requireContext(), dates.toTypedArray(), filter, true)
        val calendar = Calendar.getInstance()
        // The picker opens on today's date. The calendar is reused, so a pick changes only year,
        // month and day and keeps the time of day from when it was created; Apply later widens the
        // custom range to whole days.
        val datePicker = DatePickerDialog(requireContext(), { _, year, month, day ->
            calendar.set(year, month, day)
            var picked = calendar.timeInMillis
            val textView: TextView?
            // The range never inverts: a start after the end is pulled back, an end before the start raised.
            if (isFirstDateClicked) {
                // For example, with the end on 10 June, picking 12 June as the start stores the
                // end's millis as the start.
                if (filter.endDate < picked) picked = filter.endDate
                filter.startDate = picked
                textView = dialog.findViewById(R.id.tv_start_date)
            } else {
                if (filter.startDate > picked) picked = filter.startDate
                filter.endDate = picked
                textView = dialog.findViewById(R.id.tv_end_date)
            }
            // This marks the filter custom and redraws both labels. The next line then rewrites
            // the picked side's label with the clamped value.
            dialog.datePicked()
            textView?.text = Formatter.dateFormatDMYOnly.format(picked)
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
        // Every dialog request lands back here: which end is edited, showing the picker, and
        // pushing the filter to the tabs.
        dialog.filterBottomDialogListener = object : FilterBottomDialogListener {
            override fun setIsFirstDateClicked(b: Boolean) {
                isFirstDateClicked = b
            }

            override fun showDatePickerDialog() = datePicker.show()

            override fun updateChildrenFragmentsFilter() = updateChildrenFilter()
        }
        return dialog
    }

    companion object {
        private const val SYMBOL_KEY = "symbol"
        private const val POSITION_KEY = "forPosition"
        private const val TRADES_KEY = "trades"

        /**
         * symbol presets the search text, forPosition opens the positions tab, and trades sets the
         * filter's trading kind.
         */
        fun getInstance(
            symbol: String,
            forPosition: Boolean = false,
            trades: FilterData.Trades = FilterData.Trades.SPOT
        ) = ReportsFragment().apply {
            arguments = Bundle().apply {
                putString(SYMBOL_KEY, symbol)
                putBoolean(POSITION_KEY, forPosition)
                putSerializable(TRADES_KEY, trades)
            }
        }
    }
}
