/*
 * Connects the transfer screen to ITransferMarginInteractor. Symbol, type and direction must be
 * set before start(), because the subscription captures their values at that moment. Every state
 * the interactor pushes is published through getState(), and the first one clears the loading
 * flag. Amount edits and transfer requests go straight to the interactor, outcomes return as
 * one-shot Action values on transferSuccess and transferError, and stop() unsubscribes.
 */
package mob.exchange.tech.conn.ui.fragments.margin.transfer

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import mob.exchange.tech.conn.domain.interactors.margin.trasnfer.ITransferMarginInteractor
import mob.exchange.tech.conn.domain.models.common.single_event.Action

class TransferMarginViewModel(
    val interactor: ITransferMarginInteractor,
) : ViewModel() {

    //region fields
    /**
     * main state
     */
    private val state = MutableLiveData<TransferMarginState>()

    /**
     * indicator for loading
     */
    private val mutableLoading = MutableLiveData(true)
    val loading: LiveData<Boolean> get() = mutableLoading

    /**
     * live data on transfer success
     */
    val transferSuccess = MutableLiveData<Action>()

    /**
     * live data on transfer error
     */
    val transferError = MutableLiveData<Action>()

    /**
     * JvmName keeps this setter from clashing with the JVM setter Kotlin generates for symbol;
     * setType and setPlus do the same.
     */
    @JvmName("setSymbolFn") fun setSymbol(value: String) { symbol = value }
    /**
     * symbol currently working with
     */
    var symbol: String = ""

    @JvmName("setTypeFn") fun setType(value: MarginAccountType) { type = value }
    /**
     * margin account type
     */
    var type: MarginAccountType = MarginAccountType.default()

    @JvmName("setPlusFn") fun setPlus(value: Boolean) { isPlus = value }
    /**
     * direction of the transfer
     */
    var isPlus: Boolean = true
    //endregion

    fun start() {
        subscribeToStateUpdates()
    }

    fun stop() {
        interactor.unsubscribe()
    }

    fun getState(): LiveData<TransferMarginState> = state

    fun onAmountChanged(amount: String) {
        interactor.setAmount(amount)
    }

    fun doTransfer() {
        // Until the first state arrives nothing is sent, so a transfer requested during loading is
        // dropped.
        val nonNullState = state.value ?: return
        interactor.transfer(nonNullState)
    }

    private fun subscribeToStateUpdates() {
        mutableLoading.value = true
        interactor.subscribe(object : ITransferMarginInteractor.Listener {
            override fun onStateUpdate(newState: TransferMarginState) {
                // Only the first update after subscribing turns loading off.
                if (mutableLoading.value == true) {
                    mutableLoading.value = false
                }
                state.value = newState
            }

            override fun onTransferSuccess() {
                transferSuccess.value = Action(true)
            }

            override fun onTransferError() {
                transferError.value = Action(true)
            }
        }, symbol, isPlus, type)
    }
}
