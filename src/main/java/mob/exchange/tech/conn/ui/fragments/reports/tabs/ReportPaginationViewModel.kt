/*
 * Keeps one paginated report list in two buffers: raw pages from the interactor go into
 * originData, and the subclass's filter of them goes into filteredData, which is emitted to
 * observers. The listener registered in start must be in place before loadData or loadNewPart,
 * because their results arrive only through its callbacks. Loading and failure of later pages are
 * stored as marker rows inside filteredData, not as separate flags. The subclass makes, recognises
 * and replaces these markers through the abstract list extensions.
 */
package mob.exchange.tech.conn.ui.fragments.reports.tabs

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import mob.exchange.tech.conn.domain.interactors.reports.IReportPaginationInteractor
import mob.exchange.tech.conn.ui.fragments.reports.filter.FilterData
import mob.exchange.tech.conn.utils.ErrorWrapper

abstract class ReportPaginationViewModel<T>(
    private val dataInteractor: IReportPaginationInteractor<T>
) : ViewModel() {

    //data
    protected val originData: ArrayList<T> = arrayListOf()
    @JvmName("getPaginationIsProgressFn") fun getPaginationIsProgress(): Boolean = paginationIsProgress
    val paginationIsProgress: Boolean
        get() {
            // True when filteredData holds a marker row that the subclass's isProgress recognises.
            return filteredData.isProgress()
        }
    @JvmName("getPaginationIsErrorFn") fun getPaginationIsError(): Boolean = paginationIsError
    val paginationIsError: Boolean
        get() {
            return filteredData.isError()
        }
    @JvmName("getHistoryTypeFn") fun getHistoryType(): FilterData.Trades = historyType
    val historyType: FilterData.Trades
        get() {
            // Falls back to SPOT until a filter has been applied.
            return filterData?.trades ?: FilterData.Trades.SPOT
        }

    protected val filteredData: ArrayList<T> = arrayListOf()
    protected var filterData: FilterData? = null
    /**
     * Set to true once the interactor returns an empty page.
     */
    var isLastEntities = false
        private set
    protected var searchText = ""
    protected val progressData = MutableLiveData<Boolean>()
    protected val tradeData = MutableLiveData<List<T>>()
    protected val errorData = MutableLiveData<Boolean>()

    // getters
    val progress: LiveData<Boolean> get() = progressData
    val dataList: LiveData<List<T>> get() = tradeData
    val error: LiveData<Boolean> get() = errorData

    //lifecycle
    open fun start(){
        dataInteractor.subscribe(object : IReportPaginationInteractor.Listener<T> {
            override fun onFirstPartLoad(list: List<T>) {
                if (progressData.value == true) progressData.value = false
                if (errorData.value == true) errorData.value = false

                // An empty page means there are no more entities to fetch.
                isLastEntities = list.isEmpty()

                originData.clear()
                originData.addAll(list)

                filteredData.clear()
                filteredData.addAll(getFilteredList(list))
                // If filtering removed every row of a non-empty page, the next page is fetched
                // before anything is shown.
                if(filteredData.isEmpty() && !isLastEntities) {
                    loadNewPart()
                } else {
                    // Observers get a copy, so later changes to filteredData do not reach a list
                    // they already hold.
                    tradeData.value = ArrayList(filteredData)
                }
            }
            override fun onFirstPartError(throwable: Throwable) {
                ErrorWrapper.onError(throwable)
                if (progressData.value == true) progressData.value = false
                errorData.value= true
            }

            override fun onNextPartLoad(list: List<T>) {
                isLastEntities = list.isEmpty()

                originData.addAll(list)

                if (paginationIsProgress) {
                    // Drops the final row, which is expected to be the progress marker that
                    // loadNewPart appended.
                    removeLast(filteredData)
                }
                filteredData.addAll(getFilteredList(list))
                if(filteredData.isEmpty() && !isLastEntities) {
                    loadNewPart()
                } else {
                    tradeData.value = ArrayList(filteredData)
                }
            }
            override fun onNextPartError(throwable: Throwable) {
                ErrorWrapper.onError(throwable)
                // An existing progress marker becomes the error marker; otherwise an error marker
                // is appended.
                if (paginationIsProgress) {
                    filteredData.setError()
                } else {
                    filteredData.addError()
                }
                tradeData.value = ArrayList(filteredData)
            }
        }, filterData)
    }

    open fun stop(){
        dataInteractor.unsubscribe()
    }

    //filter and load the data
    fun filter(text: String) {
        // Repeating the same text does no work.
        if (text == searchText) return
        searchText = text
        filterAllByTextAndSide()
    }

    fun filter(filter: FilterData) {
        // A time or trade change needs a new snapshot from the interactor; a side change only
        // needs the data already loaded to be filtered again.
        if (filterData == null || filterData?.timeAndTradeIsChanged(filter) == true) {
            // The incoming filter keeps the current trade type, or SPOT when there was no filter
            // yet.
            filter.trades = filterData?.trades ?: FilterData.Trades.SPOT
            filterData = filter.copy()
            loadData()
        } else if (filterData?.side != filter.side) {
            filterData = filter.copy()
            filterAllByTextAndSide()
        }
    }

    fun loadData() {
        // Unlike refreshData, this also turns on the full-screen progress indicator.
        progressData.value = true
        filterData?.let { dataInteractor.loadSnapshot(it) }
    }

    fun refreshData() {
        filterData?.let { dataInteractor.loadSnapshot(it) }
    }

    abstract fun getFilteredList(list: List<T>): List<T>

    private fun filterAllByTextAndSide() {
        // Read before clearing, because rebuilding filteredData discards the marker rows.
        val hasProgress = paginationIsProgress
        val hasError = paginationIsError

        filteredData.clear()
        filteredData.addAll(getFilteredList(originData))

        if (hasProgress) filteredData.addProgress()
        if (hasError) filteredData.addError()
        // When nothing matches, another page is requested even if the last page has already been
        // reached.
        if(filteredData.isEmpty()) loadNewPart()

        tradeData.value = ArrayList(filteredData)
    }

    fun loadNewPart() {
        // Only one next-page request is allowed at a time.
        if(paginationIsProgress) return

        // An error marker is turned into a progress marker, so a retry does not stack markers.
        if(paginationIsError) filteredData.setProgress()
        else filteredData.addProgress()

        tradeData.value = ArrayList(filteredData)
        filterData?.let { dataInteractor.loadNextPart(it) }
    }

    // trade type
    fun setTradeType(type: FilterData.Trades) {
        filterData?.let {
            // filterData now holds the new type, so filter(it) compares the old object with it.
            // When timeAndTradeIsChanged reports the difference, the new type is copied onto it
            // and a snapshot is loaded.
            filterData = it.copy(trades = type)
            filter(it)
        }
    }

    //list helpers
    private fun removeLast(list: ArrayList<T>) {
        // Throws if the list is empty; it is only called while a progress marker is present.
        list.removeAt(list.lastIndex)
    }

    abstract fun List<T>.isProgress(): Boolean
    abstract fun List<T>.isError(): Boolean
    abstract fun ArrayList<T>.setError()
    abstract fun ArrayList<T>.setProgress()
    abstract fun ArrayList<T>.addError()
    abstract fun ArrayList<T>.addProgress()
}
