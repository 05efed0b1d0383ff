/*
 * Keeps one LiveData list of market symbols per tab and refreshes every tab when the interactor
 * ticks, a favorite is toggled or the view becomes visible. A refresh cancels pending jobs, then
 * queries each tab's symbols on the computation scheduler using the current filter, sort and
 * margin-only flag. Each result is mapped with that tab's mapper and posted to the tab's tickers.
 * Tab state is keyed by visibleName, which is the key getTickers and tabSortIsChanged expect. Both
 * subscriptions are disposed in onCleared.
 */
package mob.exchange.tech.conn.ui.fragments.markets

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlin.Pair
import mob.exchange.tech.conn.data.storage.hawk.Settings
import mob.exchange.tech.conn.domain.common.markets.FavoriteTab
import mob.exchange.tech.conn.domain.common.markets.MarketTab
import mob.exchange.tech.conn.domain.interactors.markets.IMarketsInteractor
import mob.exchange.tech.conn.domain.models.MarketSymbol
import mob.exchange.tech.conn.ui.fragments.markets.sort.Sort
import mob.exchange.tech.conn.utils.ErrorWrapper

class MarketsViewModel(
    private val interactor: IMarketsInteractor,
    private val marketsTabs: List<MarketTab>,
) : ViewModel() {
    companion object {
        private const val ERROR_TAG = "Markets"
    }

    /**
     * The JvmName avoids a JVM signature clash with the property's generated setter of the same
     * name.
     */
    @JvmName("setShowOnlyMarginTradingSymbolsFn") fun setShowOnlyMarginTradingSymbols(value: Boolean) { showOnlyMarginTradingSymbols = value }
    var showOnlyMarginTradingSymbols: Boolean = false

    @JvmName("setViewIsVisibleFn") fun setViewIsVisible(value: Boolean) { viewIsVisible = value }
    var viewIsVisible: Boolean = false
        set(value) {
            // Becoming visible triggers a refresh, while becoming hidden only stores the flag.
            if (value) updateMarkets()
            field = value
        }

    var sort = Sort()

    @JvmName("setFilterFn") fun setFilter(value: String) { filter = value }
    var filter = ""

    /**
     * Each favorites change also refreshes the FavoriteTab list, then turns each entry into the
     * pair from getFavoriteItem. As with any LiveData map, this runs only while favorites has an
     * active observer.
     */
    var favorites: LiveData<List<Pair<String, Boolean>>> = Transformations.map(interactor.getFavoriteLiveData()) {
        updateMarketsItems(FavoriteTab, filter, sort)
        it?.map { dto ->
            interactor.getFavoriteItem(dto.symbol)
        }
    }

    private val tabsDisposableBag = CompositeDisposable()
    private val tabStates = HashMap<String, TabState>()

    private var onTickDisposable: Disposable

    fun getTickers(tab: String) = tabStates[tab]?.tickers

    init {
        for (tab in marketsTabs) {
            tabStates[tab.visibleName] = TabState(mapper = SymbolDTOMarketMapper(tab.baseCurrencies))
        }
        onTickDisposable = interactor.getOnTickObservable().subscribe(
            {
                updateMarkets()
            },
            { e ->
                e.printStackTrace()
                ErrorWrapper.onError(e, ERROR_TAG)
            }
        )
        updateMarkets()
    }

    fun updateMarkets() {
        // Clearing cancels queries still running, so an older result cannot be posted after a
        // newer one. Unlike dispose, clear leaves the bag usable for the jobs added next.
        tabsDisposableBag.clear()
        for (tab in marketsTabs) {
            updateMarketsItems(tab, filter, sort)
        }
    }

    fun onFavoriteClicked(id: String) {
        if (Settings.isFavorite(id)) Settings.removeFromFavorites(id)
        else Settings.addToFavorites(id)
        updateMarkets()
    }

    /**
     * Returns true when the current sort differs from the one last recorded for the tab, and
     * records the current sort either way. Two calls with no sort change in between therefore give
     * true at most once. An unknown tab compares null with sort.
     */
    fun tabSortIsChanged(tab: String) = tabStates[tab]?.previewSort.also { tabStates[tab]?.previewSort = sort } != sort

    private fun updateMarketsItems(tab: MarketTab, filter: String, sort: Sort) {
        tabsDisposableBag.add(Single.fromCallable {
            // showOnlyMarginTradingSymbols is read when the job runs, not when it is queued.
            tabStates[tab.visibleName]?.mapper?.map(interactor.getSymbols(tab, filter, sort, showOnlyMarginTradingSymbols))
        }.subscribeOn(Schedulers.computation())
            .subscribe(
                {
                    tabStates[tab.visibleName]!!.tickers.postValue(it)
                },
                { e ->
                    e.printStackTrace()
                    ErrorWrapper.onError(e, ERROR_TAG)
                }
            ))
    }

    override fun onCleared() {
        onTickDisposable.dispose()
        tabsDisposableBag.dispose()
        super.onCleared()
    }

    class TabState(
        var tickers: MutableLiveData<List<MarketSymbol>> = MutableLiveData(),
        var previewSort: Sort = Sort(),
        val mapper: SymbolDTOMarketMapper
    )
}
