/*
 * Shared base for the home-tab view models: each ticker snapshot triggers a rebuild of the tab's
 * symbol list, which subclasses supply through getLastSymbols, and the list or the error is posted
 * to symbols. Tracking begins with startSymbolTracking and ends with stopSymbolTracking or
 * onCleared, all sharing one CompositeDisposable. Favorites are read and toggled in Settings, and
 * the favorites LiveData maps the cached favorite DTOs to symbol-and-flag pairs.
 */
package mob.exchange.tech.conn.ui.fragments.home.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.data.repository.trading.ticker.ISymbolTickerRepository
import mob.exchange.tech.conn.data.storage.hawk.Settings
import mob.exchange.tech.conn.domain.models.MarketSymbol
import mob.exchange.tech.conn.mappers.SymbolDTOHomeMapper
import mob.exchange.tech.conn.ui.fragments.home.view.tabs.HomeTab

abstract class HomeTabBaseViewModel(private val tickerRepository: ISymbolTickerRepository) :
    ViewModel() {

    /**
     * Declared under a distinct JVM name because the property's generated setter already has the
     * signature setTab on the JVM.
     */
    @JvmName("setTabFn") fun setTab(value: HomeTab?) { tab = value }
    var tab: HomeTab? = null
    @JvmName("setFuturesFn") fun setFutures(value: Boolean) { isFutures = value }
    var isFutures: Boolean = false
    private val disposableBag = CompositeDisposable()

    protected var symbolMapper = SymbolDTOHomeMapper()

    var symbols = MutableLiveData<Pair<List<MarketSymbol>?, Throwable?>>()
        protected set

    open var favorites: LiveData<List<Pair<String, Boolean>>> = Transformations.map(if (isFutures) RXCache.futuresFavorites else RXCache.favorites) {
        it?.map { dto ->
            Pair(dto.symbol, Settings.isFavorite(dto.symbol))
        }
    }
        protected set

    protected abstract fun getLastSymbols(isFutures: Boolean = false): Pair<List<MarketSymbol>?, Throwable?>

    fun startSymbolTracking() {
        // Tracking already running is cleared first, so repeated calls keep one subscription.
        disposableBag.clear()
        // Each snapshot is only a trigger and its payload is ignored; the list is rebuilt on a
        // computation thread, which is why postValue is used instead of setValue.
        disposableBag.add(
            tickerRepository.subscribeToTickersSnapshotMap()
                .observeOn(Schedulers.computation())
                .subscribe(
                    { _ ->
                        symbols.postValue(getLastSymbols(isFutures))
                    },
                    { t -> symbols.postValue(Pair(null, t)) }
                )
        )
    }

    fun stopSymbolTracking() {
        disposableBag.clear()
    }

    fun onFavoriteClicked(id: String) {
        if (Settings.isFavorite(id)) {
            Settings.removeFromFavorites(id)
        } else {
            Settings.addToFavorites(id)
        }
        // Restarting tracking makes the next snapshot rebuild the list with the new favorite
        // state.
        startSymbolTracking()
    }

    override fun onCleared() {
        disposableBag.clear()
        super.onCleared()
    }

}
