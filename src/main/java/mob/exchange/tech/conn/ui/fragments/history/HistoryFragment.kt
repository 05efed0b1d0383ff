/*
 * Shows a tabbed payment history screen with deposit, withdrawal and transfer pages, fetches the
 * transaction history from the API and passes each snapshot to RXCache. It also pushes a shared
 * filter (a date range plus search text) down to the child pages. onCreateView builds the pager
 * and starts a download. onViewCreated then wires the search bar, filter bottom sheet and date
 * picker, which needs the view to exist. onResume downloads again and listens to
 * RXCache.onTransactionHistory to swap the loader for the pager, and onPause drops both
 * subscriptions. The filter sheet, the date picker and the search field all end in
 * updateChildrenFilter.
 */
package mob.exchange.tech.conn.ui.fragments.history

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.tabs.TabLayout

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.Calendar

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.ui.App
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.reports.filter.FilterBottomDialog
import mob.exchange.tech.conn.ui.fragments.reports.filter.FilterBottomDialogListener
import mob.exchange.tech.conn.ui.fragments.reports.filter.FilterData
import mob.exchange.tech.conn.ui.views.FilterInfoView
import mob.exchange.tech.conn.ui.views.HistorySearchView
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.ErrorWrapper
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.SharedActions
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.visible

import timber.log.Timber

class HistoryFragment : BaseFragmentNavigation(), FilterInfoView.FilterInfoClickListener {
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager
    lateinit var adapter: TradesTabAdapter

    /**
     * Holds the API download subscriptions; onPause clears rather than disposes it, so it stays
     * usable and later downloads can still be added after the fragment resumes.
     */
    private val transactionCompositeDisposable = CompositeDisposable()
    /**
     * Subscription that hides the loader; it is created in onResume and disposed in onPause.
     */
    private var historyDisposable: Disposable? = null

    /**
     * One filter state shared by the bottom dialog, the date picker listener and the child pages;
     * onCloseFilterClicked resets this same object instead of replacing it.
     */
    private var filterData: FilterData = FilterData()
    /**
     * Tells the date picker listener which bound to write: true sets startDate, false sets
     * endDate; the dialog sets it through setIsFirstDateClicked.
     */
    private var isFirstDateClicked = true
    private lateinit var filterBottomDialog: FilterBottomDialog
    private lateinit var datePickerDialog: DatePickerDialog

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        //ui binding
        val view = inflater.inflate(R.layout.fragment_history, container, false)

        viewPager = view.findViewById(mob.exchange.tech.conn.R.id.markets_viewpager)
        tabLayout = view.findViewById(R.id.markets_tab_layout)
        adapter = TradesTabAdapter(childFragmentManager)
        // Keeps up to five pages on each side alive, so with three tabs no page is destroyed while
        // swiping.
        viewPager.offscreenPageLimit = 5
        viewPager.adapter = adapter
        viewPager.isNestedScrollingEnabled = true
        tabLayout.setupWithViewPager(viewPager)

        // The add order fixes the tab indices as 0 deposits, 1 withdraws and 2 transfers; the
        // "withdraw" argument below relies on index 1.
        adapter.clear()
        adapter.addFragment(DepositHistoryTabFragment(), getString(R.string.deposits))
        adapter.addFragment(WithdrawHistoryTabFragment(), getString(R.string.withdraws))
        adapter.addFragment(TransferHistoryTabFragment(), getString(R.string.transfers))
        adapter.notifyDataSetChanged()

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                // not needed here
            }

            override fun onPageScrollStateChanged(state: Int) {
                //not needed here
            }

            // Sends the selected tab's title to analytics on every page change.
            override fun onPageSelected(position: Int) {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.AccountPaymentHistoryTab,
                    adapter.getPageTitle(position))
            }
        })

        val arguments = arguments
        if (arguments != null) {
            // Only a "tab" value equal to "withdraw" opens the withdrawals page; any other value,
            // or no arguments, leaves the first page shown.
            val tab = arguments["tab"]
            if ("withdraw" == tab) {
                viewPager.currentItem = 1
            }
        }
        //download transaction history
        downloadTransactionHistory()

        return view
    }

    /**
     * Refetches only on reconnect; losing the connection does nothing, so the data already loaded
     * stays on screen.
     */
    override fun onNetworkChanged(connected: Boolean) {
        if (connected) {
            downloadTransactionHistory()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<FilterInfoView>(R.id.history_filter_info)!!.setClickListener(this)
        view.findViewById<Button>(R.id.history_back_hidden)?.setOnClickListener { onCancelBtn() }
        view.findViewById<ImageButton>(R.id.back_button)?.setOnClickListener { onCancelBtn() }

        // The search bar starts hidden. Its back action restores the title and back button, shows
        // the search button again and blanks the filter button text.
        view.findViewById<HistorySearchView>(R.id.csv_history_search)?.gone()
        view.findViewById<HistorySearchView>(R.id.csv_history_search)?.setBackAction {
            view.findViewById<HistorySearchView>(R.id.csv_history_search)!!.gone()
            view.findViewById<ImageButton>(R.id.search_btn_history)?.visible()
            view.findViewById<TextView>(R.id.btn_filter_history)!!.text = ""
            view.findViewById<TextView>(R.id.textViewMarkets)!!.visible()
            view.findViewById<ImageButton>(R.id.back_button)!!.visible()
        }
        // Opening search hides the title and both back buttons, shows and focuses the search bar,
        // labels the filter button and hides the search button itself.
        view.findViewById<ImageButton>(R.id.search_btn_history)?.setOnClickListener {
            view.findViewById<TextView>(R.id.textViewMarkets)!!.gone()
            view.findViewById<ImageButton>(R.id.back_button)!!.gone()
            view.findViewById<Button>(R.id.history_back_hidden)!!.gone()
            view.findViewById<HistorySearchView>(R.id.csv_history_search)?.let {
                it.requestEditTextFocus()
                it.visible()
            }
            view.findViewById<TextView>(R.id.btn_filter_history)!!.setText(R.string.filter)
            it.gone()
        }

        // initEditTextListeners calls requireView(), which throws until onCreateView has returned
        // a view, so this setup belongs here.
        initEditTextListeners()
        initFilterDialog()
        initDatePickerDialog()
    }

    override fun onResume() {
        super.onResume()
        downloadTransactionHistory()

        // Any emission from the cache stream hides the loader and shows the pager; the emitted
        // value is ignored.
        historyDisposable = RXCache.onTransactionHistory
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { hideLoading() }
    }

    override fun onPause() {
        super.onPause()
        historyDisposable?.dispose()
        transactionCompositeDisposable.clear()
    }

    /**
     * Tapping the filter info view logs the analytics event and opens the filter sheet.
     */
    override fun onFilterViewClicked() {
        AnalyticsManager.sendEvent(AnalyticsManager.Event.OrdersFilterClicked)
        filterBottomDialog.show()
    }

    /**
     * Resets the shared FilterData, re-filters the children with the current search text, then
     * resets the dialog's own controls.
     */
    override fun onCloseFilterClicked() {
        filterData.reset()
        updateChildrenFilter()
        filterBottomDialog.resetFilter()
    }

    /**
     * Only children that implement HistoryFragmentFilterable are updated, and each gets the same
     * filterData and the current search text. It calls requireView(), so it throws if the view is
     * gone.
     */
    fun updateChildrenFilter() {
        val childFragments = childFragmentManager.fragments
        for (f in childFragments) {
            if (f is HistoryFragmentFilterable) {
                f.applyFilter(filterData, requireView().findViewById<HistorySearchView>(R.id.csv_history_search)!!.text)
            }
        }
    }

    /**
     * Reads the search field's current text; it throws unless the view exists.
     */
    val filterText: String
        get() = requireView().findViewById<HistorySearchView>(R.id.csv_history_search)!!.text

    /**
     * Hides the progress loader and shows the pager.
     */
    private fun hideLoading() {
        requireView().findViewById<ProgressBar>(R.id.markets_loader)?.visibility = View.GONE
        requireView().findViewById<ViewPager>(R.id.markets_viewpager)?.visibility = View.VISIBLE
    }

    /**
     * Each call adds a new subscription, and both onCreateView and onResume call it, so opening
     * the screen starts two requests. A successful result goes to RXCache, and an error is logged
     * and parsed into a message.
     */
    private fun downloadTransactionHistory() {
        val subscribe = App.api.getTransactionHistory()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { RXCache.handleTransactionHistorySnapshot(it) },
                { throwable ->
                    Timber.e(throwable)
                    ErrorWrapper.parseAPIError(throwable) {
                        // Because && binds tighter than ||, the alert shows for the exact message
                        // or for any text with "403" and a case-insensitive "forbidden", e.g.
                        // "HTTP 403 Forbidden".
                        if (it == "Action is forbidden for this API key" || it.contains("403") && it.contains("forbidden", true)) {
                            SharedActions.showKeyAlert(requireContext(), R.string.locked_history_key, false)
                        } else {
                            // Every other message goes to the generic API error handler.
                            with(ErrorWrapper) { onApiError(it) }
                        }
                    }
                }
            )
        transactionCompositeDisposable.add(subscribe)
    }

    /**
     * Lazy, so getString runs on first use in initFilterDialog while the fragment is attached; the
     * order is the order of the dialog's date options.
     */
    private val filterDates: Array<String> by lazy {
        arrayOf(getString(R.string.all), getString(R.string.today), getString(R.string.yesterday), getString(R.string.one_week), getString(R.string.custom))
    }

    private fun initFilterDialog() {
        val filterListener = object: FilterBottomDialogListener {
            override fun setIsFirstDateClicked(b: Boolean) {
                this@HistoryFragment.isFirstDateClicked = b
            }

            override fun showDatePickerDialog() {
                datePickerDialog.show()
            }

            override fun updateChildrenFragmentsFilter() {
                this@HistoryFragment.updateChildrenFilter()
                requireView().findViewById<FilterInfoView>(R.id.history_filter_info)!!.setFilter(filterData)
            }
        }
        // The dialog gets the date labels and the shared filterData; the listener above lets it
        // open the picker, set the picked bound and trigger re-filtering.
        filterBottomDialog = FilterBottomDialog(context!!, filterDates, filterData, false)
        filterBottomDialog.filterBottomDialogListener = filterListener
        recoverBottomSheetDialogState()
    }

    /**
     * Forces the sheet fully expanded when its view is found; when it is not found, nothing
     * happens.
     */
    private fun recoverBottomSheetDialogState() {
        filterBottomDialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)?.let { sheet ->
            BottomSheetBehavior.from(sheet).state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    private fun initEditTextListeners() {
        // The filter button clears focus from the search field before it opens the sheet.
        requireView().findViewById<TextView>(R.id.btn_filter_history)!!.setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.OrdersFilterClicked)
            requireView().findViewById<HistorySearchView>(R.id.csv_history_search)!!.clearEditTextFocus()
            filterBottomDialog.show()
        }
        // Every text change re-filters all child pages with the current filterData.
        requireView().findViewById<HistorySearchView>(R.id.csv_history_search)!!.setOnTextChanged {
            updateChildrenFilter()
        }
    }

    private fun initDatePickerDialog() {
        // One Calendar is shared with the listener; set(year, month, day) keeps the time of day
        // from getInstance, so picked timestamps carry that time rather than midnight.
        val calendar = Calendar.getInstance()
        val onDateSetListener = DatePickerDialog.OnDateSetListener { _, year, month, day ->
            calendar.set(year, month, day)
            var pickedTime = calendar.time.time
            val textView: TextView?
            if (isFirstDateClicked) {
                // Clamps the bounds so start never passes end: with endDate 1000 and a picked
                // 2000, startDate becomes 1000. The else branch raises a too-early end to
                // startDate in the same way.
                if (filterData.endDate < pickedTime) pickedTime = filterData.endDate
                filterData.startDate = pickedTime
                textView = filterBottomDialog.findViewById(mob.exchange.tech.conn.R.id.tv_start_date)
            } else {
                if (filterData.startDate > pickedTime) pickedTime = filterData.startDate
                filterData.endDate = pickedTime
                textView = filterBottomDialog.findViewById(mob.exchange.tech.conn.R.id.tv_end_date)
            }
            // Shows the clamped date in the matching sheet field, then notifies the dialog.
            textView?.text = Formatter.dateFormatDMYOnly.format(pickedTime)
            filterBottomDialog.datePicked()
        }
        // The picker opens on today's date; the month is zero-based, as Calendar uses.
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        datePickerDialog = DatePickerDialog(context!!, onDateSetListener, year, month, day)
    }

    private fun onCancelBtn() {
        // Both back controls pop the back stack of the manager that holds this fragment.
        fragmentManager?.popBackStack()
    }
}
