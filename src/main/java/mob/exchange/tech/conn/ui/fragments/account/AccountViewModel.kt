/*
 * Holds the account screen's state. It keeps the latest full balance list from the interactor and
 * publishes a copy filtered by search text and the hide-zeros flag. start subscribes to balance
 * updates and, for a logged-in user, to estimate updates from BalanceScheduler; stop cancels both,
 * so the two calls are paired. Access rights come straight from ApiRightsStateScheduler's shared
 * map and are null when a right has no entry. A scroll symbol is turned into its index in the
 * current filtered list.
 */
package mob.exchange.tech.conn.ui.fragments.account

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.data.shedulers.ApiRightsStateScheduler
import mob.exchange.tech.conn.data.shedulers.BalanceScheduler
import mob.exchange.tech.conn.data.shedulers.EstimateBalance
import mob.exchange.tech.conn.domain.interactors.account.IAccountInteractor
import mob.exchange.tech.conn.domain.models.CurrencyWithBalances

class AccountViewModel(
    private val accountInteractor: IAccountInteractor
) : ViewModel() {

    private var estimatedBalanceDisposable: Disposable? = null

    /**
     * Last full list from the interactor. While it is null, filtering publishes nothing.
     */
    private var unfilteredBalances: List<CurrencyWithBalances>? = null
    val balances = MutableLiveData<List<CurrencyWithBalances>>()
    private val scrollToSymbol = MutableLiveData<String>()
    /**
     * Looked up in the filtered list, so a currency hidden by search or by zero filtering gives
     * -1. Before any list arrives the result is null.
     */
    val scrollPosition: LiveData<Int?> = Transformations.map(scrollToSymbol) {
        balances.value?.indexOfFirst { balance -> balance.currencyName == it }
    }
    val paymentInfoAccess: MutableLiveData<ApiRightsStateScheduler.State>? =
        ApiRightsStateScheduler.accessKeys[ApiRightsStateScheduler.ApiRights.PAYMENT_INFORMATION]
    val withdrawAccess: MutableLiveData<ApiRightsStateScheduler.State>? =
        ApiRightsStateScheduler.accessKeys[ApiRightsStateScheduler.ApiRights.WITHDRAW]

    private val mutableEstimatedBalance = MutableLiveData<EstimateBalance>()
    val estimatedBalance: LiveData<EstimateBalance> get() = mutableEstimatedBalance

    /**
     * Starts true, so zero balances are hidden until the toggle reports otherwise.
     */
    private var isHideZerosChecked = true
    /**
     * Starts empty, so the first data goes through the unfiltered branch, not the name filter.
     */
    private var searchText = ""

    fun start() {
        subscribeToCurrencyBalances()
        // Estimate updates are subscribed only for a logged-in user. The balance list is
        // subscribed in every case.
        if (RXCache.isLogined().value?.value == true) {
            subscribeToEstimatedBalance()
        }
    }

    fun stop() {
        accountInteractor.unsubscribe()
        estimatedBalanceDisposable?.dispose()
    }

    fun setScrollSymbol(symbol: String) {
        scrollToSymbol.value = symbol
    }

    /**
     * Reapplies the filters with the current search text, so the toggle takes effect at once.
     */
    fun onHideZerosClick(
        isChecked: Boolean
    ) {
        this.isHideZerosChecked = isChecked
        onTextChanged(searchText)
    }

    /**
     * Both branches end with the zero filter: a row stays if hiding is off or if it has some
     * balance. Search matches the name or the full name, ignoring case; for example, "bit" keeps a
     * row whose full name is Bitcoin even when its name is BTC.
     */
    fun onTextChanged(text: String) {
        searchText = text
        if (text.isEmpty()) {
            unfilteredBalances?.let {
                val filterByZeros = it.filter { currencyWithBalances ->
                    !isHideZerosChecked || !currencyWithBalances.allBalancesAreEmpty
                }
                balances.value = filterByZeros
            }
        } else {
            unfilteredBalances?.let {
                val filterByNameAndFullName = it.filter { currencyWithBalances ->
                    currencyWithBalances.currencyName.contains(searchText, true) ||
                        currencyWithBalances.currencyFullName.contains(searchText, true)
                }
                val filterByZeros = filterByNameAndFullName.filter { currencyWithBalances ->
                    !isHideZerosChecked || !currencyWithBalances.allBalancesAreEmpty
                }
                balances.value = filterByZeros
            }
        }
    }

    private fun subscribeToEstimatedBalance() {
        // Publishes the cached estimate first, so the screen has a value before the next scheduler
        // update.
        BalanceScheduler.currentEstimateBalance?.let {
            mutableEstimatedBalance.value = it
        }
        // Updates are moved to the main thread because MutableLiveData.value may only be set
        // there.
        estimatedBalanceDisposable = BalanceScheduler.subscribeToBalanceUpdate()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                mutableEstimatedBalance.value = it
            }
    }

    private fun subscribeToCurrencyBalances() {
        accountInteractor.subscribe(object : IAccountInteractor.Listener {
            // Each update replaces the full list and reruns the current filters.
            override fun onBalancesUpdate(newBalances: List<CurrencyWithBalances>) {
                unfilteredBalances = newBalances
                onTextChanged(searchText)
            }
        })
    }
}
