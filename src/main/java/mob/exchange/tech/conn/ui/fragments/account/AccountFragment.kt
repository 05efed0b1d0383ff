/*
 * Account screen that shows the estimated BTC and USDT totals, a searchable per-currency balance
 * list, and buttons for deposit, transfer, withdraw, margin and history. AccountViewModel supplies
 * the filtered list, the estimate and the payment-information and withdraw access states as
 * LiveData. The fragment observes these in onViewCreated and enables or disables buttons from
 * them. onResume starts the view model's subscriptions and onPause stops them, so updates arrive
 * only while the screen is resumed. A convert click registers a fragment-result listener and then
 * opens the converter; the symbol it returns becomes a scroll target in the list.
 */
package mob.exchange.tech.conn.ui.fragments.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.setFragmentResultListener
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.fragment_account.*
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.cache.AppCache
import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.data.shedulers.ApiRightsStateScheduler
import mob.exchange.tech.conn.data.shedulers.BalanceScheduler
import mob.exchange.tech.conn.data.shedulers.EstimateBalance
import mob.exchange.tech.conn.data.storage.hawk.Settings
import mob.exchange.tech.conn.domain.models.CurrencyWithBalances
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.converter.ConverterFragment
import mob.exchange.tech.conn.ui.fragments.currency.detail.CurrencyDetailFragment
import mob.exchange.tech.conn.ui.fragments.deposit.SelectDepositCurrencyFragment
import mob.exchange.tech.conn.ui.fragments.history.HistoryFragment
import mob.exchange.tech.conn.ui.fragments.margin.select_margin.SelectMarginFragment
import mob.exchange.tech.conn.ui.fragments.transfer.select_currency.SelectCurrencyTransferFragment
import mob.exchange.tech.conn.ui.fragments.withdraw.select_currency.SelectCurrencyWithdrawFragment
import mob.exchange.tech.conn.ui.views.WrapContentLinearLayoutManager
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.KeyboardUtils
import mob.exchange.tech.conn.utils.SharedActions
import mob.exchange.tech.conn.utils.condition.RateUsConditionHandler
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.showActionDisabled
import mob.exchange.tech.conn.utils.extensions.showActionEnabled
import mob.exchange.tech.conn.utils.extensions.visible
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

private const val NO_BALANCE_VALUE = "-.------"

/**
 * Short name for the access state used by every permission check below.
 */
private typealias State = ApiRightsStateScheduler.State

class AccountFragment : BaseFragmentNavigation(), KeyboardUtils.SoftKeyboardToggleListener {
    val viewModel: AccountViewModel by viewModel()

    private var popup: PopupMenu? = null
    /**
     * Row clicks open currency details. Clicks on a row's convert label go to handleConvertClick.
     */
    private var balanceAdapter = BalanceRecyclerAdapter(onItemClick()) { handleConvertClick(it) }
    private val rateUsConditionHandler: RateUsConditionHandler by inject()
    /**
     * Sent as allowWithdraw to the transfer screen.
     */
    private var withdrawAccess: Boolean = true
    private var balanceScheduler: Disposable? = null
    private var withdrawAccessDisposable: Disposable? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {

        // Set before the view exists, so the base class shows the bottom navigation once this
        // screen becomes visible.
        setBottomNavigationVisibility(true)

        return inflater.inflate(R.layout.fragment_account, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Transfer starts disabled until setTransferButton finds a currency with a non-empty spot
        // or derivatives wallet.
        btnTransfer.showActionDisabled(false)
        tvEstBalanceCurrency.text = "BTC"
        btnMargin.visible()
        with(balances) {
            layoutManager = WrapContentLinearLayoutManager(requireContext())
            adapter = balanceAdapter
        }

        // Restores the saved hide-zero-balances choice. jumpDrawablesToCurrentState skips the
        // toggle's transition animation.
        button_show_hide?.isChecked = Settings.isFilterBalancesEnabled()
        button_show_hide?.jumpDrawablesToCurrentState()
        // Each text change refilters the list and stores the query in AppCache. The stored query
        // is written back into the field further down when the view is recreated.
        search_view?.onTextChangedListener = {
            viewModel.onTextChanged(it)
            AppCache.accountSearch = it
        }
        search_view?.hint = resources.getString(R.string.search_currency)
        search_view?.setLeftIconPadding(R.dimen.account_search_icon_padding)
        setupClickListeners()
        search_view?.text = AppCache.accountSearch
        fee_currency.text = requireContext().getString(R.string.fee_currency_generated)

        // Any change in withdraw rights re-evaluates the withdraw button.
        viewModel.withdrawAccess?.observe(viewLifecycleOwner) { checkWithdrawAvailable() }
        // Denied payment-information rights disable deposit and transfer, lock the hide-zeros
        // toggle off and mask both totals. Allowed rights re-enable them. Any other state leaves
        // the screen unchanged.
        viewModel.paymentInfoAccess?.observe(viewLifecycleOwner) {
            when (it) {
                State.DENIED -> {
                    btnDeposit.showActionDisabled(true)
                    btnTransfer.showActionDisabled(true)
                    button_show_hide.isChecked = false
                    button_show_hide.isEnabled = false
                    text_view_balance.text = "-.------"
                    text_view_balance_usd.text = "-.------"
                }
                State.ALLOWED -> {
                    btnDeposit.showActionEnabled()
                    btnTransfer.showActionEnabled()
                    button_show_hide.isChecked = true
                    button_show_hide.isEnabled = true
                }
                else -> {
                }
            }
        }

        // Each filtered list hides the progress indicator, replaces the adapter contents and
        // decides again whether transfer is enabled.
        viewModel.balances.observe(viewLifecycleOwner) { balances ->
            progress.gone()
            balanceAdapter.setItems(balances)
            setTransferButton(balances)
        }
        viewModel.scrollPosition.observe(viewLifecycleOwner) {
            // The position is -1 when the symbol is not in the current filtered list and null
            // before any list arrives; both cases are ignored. Posting waits for the list to lay
            // out. The app bar is collapsed so the row can be seen, and the symbol is then cleared
            // so the stored target is not used again.
            if (it != null && it != -1) {
                balances.post {
                    account_appBarLayout.setExpanded(false)
                    balances.scrollToPosition(it)
                    viewModel.setScrollSymbol("")
                }
            }
        }

        viewModel.estimatedBalance.observe(viewLifecycleOwner) {
            updateBalances(it)
        }
    }

    /**
     * Expands the header and starts the view model's subscriptions, which onPause stops.
     */
    override fun onResume() {
        super.onResume()
        setToolbarExpanded(true)
        viewModel.start()
    }

    override fun onPause() {
        super.onPause()
        balanceScheduler?.dispose()
        popup?.dismiss()
        viewModel.stop()
    }

    /**
     * Collapses the header when the keyboard opens. Closing the keyboard does not expand it again.
     */
    override fun onToggleSoftKeyboard(isVisible: Boolean) {
        if (isVisible) {
            setToolbarExpanded(false)
        }
    }

    override fun onDestroyView() {
        withdrawAccessDisposable?.dispose()
        super.onDestroyView()
    }

    /**
     * Keyboard listening follows visibility, not resume. The rate-us prompt starts only when this
     * is the current navigation screen and is dismissed whenever the fragment is hidden.
     */
    override fun onVisibilityChanged(visible: Boolean) {
        super.onVisibilityChanged(visible)

        if (visible) {
            KeyboardUtils.addKeyboardToggleListener(requireActivity(), this)
            if (Navigation.checkFragmentIsCurrent(this)) {
                // The handler gets the child fragment manager before start is called.
                rateUsConditionHandler.fragmentManager = childFragmentManager
                rateUsConditionHandler.start()
            }
        } else {
            KeyboardUtils.removeKeyboardToggleListener(this)
            rateUsConditionHandler.dismiss()
            balanceScheduler?.dispose()
        }
    }

    /**
     * The listener is registered before navigating, so the converter's result is received on
     * return and passed to setScrollSymbol. The view model matches that value against currency
     * names to scroll the list. A missing result becomes an empty string.
     */
    fun handleConvertClick(currencyWithBalances: CurrencyWithBalances) {
        setFragmentResultListener(ConverterFragment.KEY_CONVERTER_RESULT) { _, bundle ->
            val result = bundle.getString(ConverterFragment.KEY_CONVERTER_RESULT, "")
            viewModel.setScrollSymbol(result)
        }
        Navigation.goForward(
            ConverterFragment.newInstance(
                currencyWithBalances.id,
                currencyWithBalances.conversionSymbols
            )
        )
    }

    /**
     * Runs on every estimate update. Withdraw availability is rechecked first. The totals are
     * shown only while payment-information access is ALLOWED; otherwise both show the placeholder.
     */
    private fun updateBalances(estimateBalance: EstimateBalance) {
        checkWithdrawAvailable()
        if (viewModel.paymentInfoAccess?.value == State.ALLOWED) {
            checkFunds(estimateBalance)
            text_view_balance?.text = estimateBalance.btc
            text_view_balance_usd?.text = estimateBalance.usdt
        } else {
            text_view_balance?.text = "-.------"
            text_view_balance_usd?.text = "-.------"
        }
    }

    /**
     * A zero BTC estimate, for example "0.00000000" parsed to 0.0, disables the hide-zeros toggle,
     * unchecks it and disables transfer. If the toggle was checked, its change listener then shows
     * zero balances and saves the setting as off. A non-zero estimate only re-enables the toggle
     * and leaves its checked state as it is.
     */
    private fun checkFunds(estimateBalance: EstimateBalance) {
        if (estimateBalance.btc.toDouble() == 0.0) {
            button_show_hide.isEnabled = false
            button_show_hide.isChecked = false
            btnTransfer.showActionDisabled(false)
        } else {
            button_show_hide.isEnabled = true
        }
    }

    /**
     * The row's tag, set to the currency id by the adapter, is sent to analytics and passed as the
     * "currency" argument of the detail screen.
     */
    private fun onItemClick() = View.OnClickListener {
        AnalyticsManager.sendEvent(AnalyticsManager.Event.AccountMainCurrencyClicked, it.tag)
        val currencyId: String = it.tag.toString()
        val fragment = CurrencyDetailFragment()
        val bundle = Bundle()
        bundle.putString("currency", currencyId)
        fragment.arguments = bundle
        Navigation.goForward(fragment)
    }

    private fun setupClickListeners() {
        btnTransfer.setOnClickListener {
            // Taps do nothing while the scheduler's current estimate reports empty. A null
            // estimate does not block the tap.
            if (BalanceScheduler.currentEstimateBalance?.isEmpty() == true) {
                return@setOnClickListener
            }
            AnalyticsManager.sendEvent(AnalyticsManager.Event.AccountMainTransferClicked)
            if (viewModel.paymentInfoAccess?.value == State.ALLOWED)
                transferTo("trades")
            else {
                SharedActions.showKeyAlert(requireContext(), R.string.locked_history_key, false)
            }
        }
        history.setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.AccountMainPaymentHistoryClicked)
            if (viewModel.paymentInfoAccess?.value == State.ALLOWED)
                Navigation.goForward(HistoryFragment())
            else SharedActions.showKeyAlert(requireContext(), R.string.locked_history_key, false)
        }
        btnDeposit.setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.AccountMainDepositClicked)
            if (viewModel.paymentInfoAccess?.value == State.ALLOWED) {
                Navigation.goForward(SelectDepositCurrencyFragment())
            } else {
                SharedActions.showKeyAlert(requireContext(), R.string.locked_deposit, false)
            }
        }
        btnMargin.setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.AccountMainMargin)
            Navigation.goForward(SelectMarginFragment.newInstance(SelectMarginFragment.Type.All))
        }

        // With ALLOWED rights, the tap opens withdraw unless both the main and trading balances
        // are empty; in that case nothing happens. Without ALLOWED rights it shows the locked-key
        // alert.
        btnWithdraw.setOnClickListener {
            if (viewModel.withdrawAccess?.value == State.ALLOWED) {
                if (!(RXCache.balanceIsEmpty() && RXCache.tradingBalanceIsEmpty())) {
                    openWithdrawFragment()
                }
            } else {
                SharedActions.showKeyAlert(requireContext(), R.string.locked_withdraw_key, false)
            }
        }

        // Within the first 50 positions the list animates back to the top. Further down it jumps
        // straight there instead of animating through every row.
        textViewMarkets.setOnClickListener {
            val firstVisiblePosition = balances.getChildAt(0).let {
                balances.getChildAdapterPosition(it)
            }
            if (firstVisiblePosition < 50) {
                balances.smoothScrollToPosition(0)
            } else {
                balances.scrollToPosition(0)
            }
        }

        // Each toggle change refilters the list and saves the choice.
        button_show_hide?.setOnCheckedChangeListener { _, isChecked ->
            viewModel.onHideZerosClick(isChecked)
            Settings.setFilterBalancesEnabled(isChecked)
        }
        // Set after the listener is attached. If the restored value was false, this calls
        // onHideZerosClick(true) and saves true.
        button_show_hide.isChecked = true
    }

    /**
     * ALLOWED rights with a non-empty main balance enable withdraw. With an empty main balance the
     * button is disabled, with false when trading is also empty and true otherwise. Rights that
     * are not ALLOWED, including null, disable it with true.
     */
    private fun checkWithdrawAvailable() {
        if (viewModel.withdrawAccess?.value == State.ALLOWED)
            if (RXCache.balanceIsEmpty()) {
                if (RXCache.tradingBalanceIsEmpty())
                    btnWithdraw.showActionDisabled(false)
                else
                    btnWithdraw.showActionDisabled(true)
            } else {
                btnWithdraw.showActionEnabled()
            }
        else btnWithdraw.showActionDisabled(true)
    }

    private fun openWithdrawFragment() {
        AnalyticsManager.sendEvent(AnalyticsManager.Event.AccountMainWithdrawClicked)
        Navigation.goForward(SelectCurrencyWithdrawFragment())
    }

    /**
     * Passes the side and the withdraw flag to the transfer currency picker as arguments. The only
     * caller passes "trades".
     */
    private fun transferTo(side: String) {
        val fragment = SelectCurrencyTransferFragment()
        fragment.arguments = Bundle().apply {
            putString("side", side)
            putBoolean("allowWithdraw", withdrawAccess)
        }
        Navigation.goForward(fragment)
    }

    private fun setToolbarExpanded(isExpanded: Boolean = false) {
        account_appBarLayout?.setExpanded(isExpanded, true)
    }

    /**
     * Transfer is enabled when any shown currency has a non-empty spot or derivatives wallet, so a
     * single such row is enough. The list is already filtered by search and zero-hiding, so a
     * search that hides every funded row disables transfer.
     */
    private fun setTransferButton(currencies: List<CurrencyWithBalances>) {
        val isPaymentNotEmpty = currencies.any { !it.walletSpotAndDerivativesAreEmpty }
        if (isPaymentNotEmpty) {
            btnTransfer.showActionEnabled()
        } else {
            btnTransfer.showActionDisabled(false)
        }
    }

}
