/*
 * Shows one currency's balances (main, trading, derivatives, reserved margin, in orders) and
 * transaction history, and routes the user to deposit, withdraw, transfer, exchange, margin and
 * report screens. The fragment sets the currency ID on a Koin-provided view model, asks it to load
 * data, then reacts to its LiveData: each balance or rights change re-runs the small setXxxButton
 * helpers, which read several view-model values at once to decide a button's state. API-right
 * states (ALLOWED or DENIED) gate deposit and withdraw, both in button styling and in the click
 * handlers. Navigation is done through Navigation.goForward for sub-screens and
 * Navigation.replaceTop for screens in another flow.
 */
package mob.exchange.tech.conn.ui.fragments.currency.detail

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager
import com.google.android.material.appbar.AppBarLayout
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.shedulers.ApiRightsStateScheduler
import mob.exchange.tech.conn.domain.common.getBlockedWithdrawCurrencies
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.navigation.flow.FlowTag
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.currency.detail.exchange_dialog.ExchangePairsDialog
import mob.exchange.tech.conn.ui.fragments.currency.detail.transfer_dialog.TransferToMainDialog
import mob.exchange.tech.conn.ui.fragments.deposit.DepositFragment
import mob.exchange.tech.conn.ui.fragments.margin.select_margin.SelectMarginFragment
import mob.exchange.tech.conn.ui.fragments.markets.MarketWrapperFragment
import mob.exchange.tech.conn.ui.fragments.reports.ReportsFragment
import mob.exchange.tech.conn.ui.fragments.trades.TradesFragment
import mob.exchange.tech.conn.ui.fragments.transfer.TransferFragment
import mob.exchange.tech.conn.ui.fragments.withdraw.DisabledWithdrawFragment
import mob.exchange.tech.conn.ui.fragments.withdraw.OfflineWithdrawFragment
import mob.exchange.tech.conn.ui.fragments.withdraw.WithdrawFragment
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.SharedActions
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.showActionDisabled
import mob.exchange.tech.conn.utils.extensions.showActionEnabled
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.extensions.visible
import org.koin.androidx.viewmodel.ext.android.getViewModel

class CurrencyDetailFragment : BaseFragmentNavigation(R.layout.fragment_currency_detail) {

    /**
     * Read once from the arguments under BUNDLE_CURRENCY; a missing bundle or key yields an empty
     * string. The same key is used when passing the ID on to the deposit and withdraw screens.
     */
    private val currencyId: String by lazy {
        arguments?.getString(BUNDLE_CURRENCY, "").orEmpty()
    }

    /**
     * Rebuilt each time the view is created and released in onDestroy; nullable so the click and
     * observer code can skip it before it exists.
     */
    private var exchangePairsDialog: ExchangePairsDialog? = null
    /**
     * Created on first access, which is the withdraw click when only the trading balance has
     * funds; its button opens the transfer screen with side "main".
     */
    private val transferToMainDialog: TransferToMainDialog by lazy {
        TransferToMainDialog(requireContext()).also { dialog -> dialog.setOnTransferToMainClick { openTransferFragment("main") } }
    }
    private val historyAdapter = CurrencyHistoryDetailAdapter()

    private val viewModel: CurrencyDetailViewModel by lazy {
        getViewModel<CurrencyDetailViewModel>()
    }

    companion object {
        private const val BUNDLE_CURRENCY = "currency"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Set before the dialog reads currencyName and before requestData is called.
        viewModel.setCurrencyId(currencyId)

        // These four layouts are always made visible here; layoutMargin and btnMargin are toggled
        // later by the margin observers.
        requireView().findViewById<ConstraintLayout>(R.id.layoutSpotMargin).visibility = View.VISIBLE
        requireView().findViewById<FrameLayout>(R.id.layoutTrading).visibility = View.VISIBLE
        requireView().findViewById<FrameLayout>(R.id.layoutDerivatives).visibility = View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.layoutFuturesMargin).visibility = View.VISIBLE
        // For these two currency IDs the transfer button is hidden outright, whatever the balances
        // are.
        if (currencyId == "USDTBSC" || currencyId == "USDT20") requireView().findViewById<FrameLayout>(R.id.btnTransfer).gone()

        exchangePairsDialog = ExchangePairsDialog(requireContext(), viewModel.currencyName).apply {
            setOnPairClick { symbol, isMarginSymbol -> openTradesFragment(symbol, isMarginSymbol) }
            setOnMorePairsClick { openMarketsFragment() }
        }
        viewModel.requestData()
        requireView().findViewById<RecyclerView>(R.id.rvTransactionHistory).adapter = historyAdapter

        // Main balance feeds both the transfer and withdraw button states, so both are
        // re-evaluated on every change.
        viewModel.mainBalance.observe(viewLifecycleOwner) {
            requireView().findViewById<TextView>(R.id.tvMainBalance).text = it
            setTransferButton()
            setWithdrawButton()
        }
        // Trading balance affects transfer and the exchange label; setExchangeButton is also
        // re-run from the currency and exchangePairs observers because it reads all three values.
        viewModel.tradingBalance.observe(viewLifecycleOwner) {
            requireView().findViewById<TextView>(R.id.tvTradingBalance).text = it
            setTransferButton()
            setExchangeButton()
        }
        viewModel.derivativesBalance.observe(viewLifecycleOwner) {
            requireView().findViewById<TextView>(R.id.tvDerivativesBalance).text = it
        }
        viewModel.spotReservedMargin.observe(viewLifecycleOwner) {
            requireView().findViewById<TextView>(R.id.tvSpotReservedMargin).text = it
        }
        viewModel.futuresReservedMargin.observe(viewLifecycleOwner) {
            requireView().findViewById<TextView>(R.id.tvFuturesReservedMargin).text = it
        }

        viewModel.marginIsEnabled().observe(viewLifecycleOwner) {
            if (it) requireView().findViewById<FrameLayout>(R.id.btnMargin).visible() else requireView().findViewById<FrameLayout>(R.id.btnMargin).gone()
        }
        viewModel.marginForQuoteIsEnabled().observe(viewLifecycleOwner) {
            if (it) requireView().findViewById<ConstraintLayout>(R.id.layoutMargin).visible() else requireView().findViewById<ConstraintLayout>(R.id.layoutMargin).gone()
        }
        viewModel.currency.observe(viewLifecycleOwner) {
            setExchangeButton()
        }

        // Both rights LiveData are nullable; when null no observer is attached and the withdraw
        // and deposit clicks fall through to doing nothing.
        viewModel.apiRightWithdraw?.observe(viewLifecycleOwner) {
            setWithdrawButton()
        }
        viewModel.apiRightPaymentInformation?.observe(viewLifecycleOwner) {
            when (it) {
                ApiRightsStateScheduler.State.ALLOWED -> {
                    requireView().findViewById<TextView>(R.id.btnDeposit).showActionEnabled()
                    requireView().findViewById<FrameLayout>(R.id.layoutTrading).isClickable = true
                }
                // With payment information denied, balances are replaced by placeholders, deposit
                // and transfer are styled disabled, the trading row stops taking clicks and the
                // spinner is hidden since history will not arrive to hide it.
                ApiRightsStateScheduler.State.DENIED -> {
                    requireView().findViewById<TextView>(R.id.tvMainBalance).text = "-.------"
                    requireView().findViewById<TextView>(R.id.tvTradingBalance).text = "-.------"
                    requireView().findViewById<TextView>(R.id.tvSpotReservedMargin).text = "-.------"
                    requireView().findViewById<TextView>(R.id.tvFuturesReservedMargin).text = "-.------"
                    requireView().findViewById<FrameLayout>(R.id.btnTransfer).showActionDisabled(false)
                    requireView().findViewById<TextView>(R.id.btnDeposit).showActionDisabled(true)
                    requireView().findViewById<FrameLayout>(R.id.layoutTrading).isClickable = false
                    requireView().findViewById<ProgressBar>(R.id.progress).gone()
                }
            }
        }
        // The transition is started on the app bar with the children of the main, transfer,
        // trading and margin blocks excluded, so only the in-orders row's show/hide is animated. A
        // value of 0 (e.g. "0.00" parsing to 0.0) hides the row; any other value shows it.
        viewModel.ordersBalance.observe(viewLifecycleOwner) {
            requireView().findViewById<TextView>(R.id.tvInOrdersBalance).text = it.toString()
            val transition = AutoTransition()
            transition.excludeChildren(requireView().findViewById<FrameLayout>(R.id.layoutMain), true)
            transition.excludeChildren(requireView().findViewById<FrameLayout>(R.id.btnTransfer), true)
            transition.excludeChildren(requireView().findViewById<FrameLayout>(R.id.layoutTrading), true)
            transition.excludeChildren(requireView().findViewById<ConstraintLayout>(R.id.layoutMargin), true)
            TransitionManager.beginDelayedTransition(requireView().findViewById<AppBarLayout>(R.id.appbar), transition)
            if (it.toDouble() == 0.0) requireView().findViewById<FrameLayout>(R.id.layoutOnOrders).gone()
            else requireView().findViewById<FrameLayout>(R.id.layoutOnOrders).visible()
        }

        // History arriving ends the loading state; an empty list shows the "no history" text
        // instead of an empty list view.
        viewModel.transactionHistory.observe(viewLifecycleOwner) {
            historyAdapter.setHistory(it)
            requireView().findViewById<ProgressBar>(R.id.progress).gone()
            if (it.isEmpty()) requireView().findViewById<TextView>(R.id.tvNoHistory).visible()
            else requireView().findViewById<TextView>(R.id.tvNoHistory).gone()
        }

        viewModel.exchangePairs.observe(viewLifecycleOwner) {
            setExchangeButton()
            exchangePairsDialog?.setItems(it)
        }

        // The toast is shown only for actions flagged once.
        viewModel.showError.observe(viewLifecycleOwner) { action ->
            if (action.once) showToast(R.string.something_wrong_try_later)
        }

        requireView().findViewById<TextView>(R.id.tvSymbol).text = viewModel.currencyName
        requireView().findViewById<TextView>(R.id.tvSymbol).setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.AccountBalanceSearchClicked)
            Navigation.goForward(SelectCurrencyFragment())
        }

        requireView().findViewById<AppCompatImageView>(R.id.btnBack).setOnClickListener { Navigation.goBack() }
        requireView().findViewById<TextView>(R.id.btnDeposit).setOnClickListener {
            // A null LiveData or a state that is not yet known does nothing.
            when (viewModel.apiRightPaymentInformation?.value) {
                ApiRightsStateScheduler.State.ALLOWED -> openDepositFragment()
                ApiRightsStateScheduler.State.DENIED -> showKeyAlert(R.string.locked_deposit)
                else -> Unit
            }
        }
        requireView().findViewById<TextView>(R.id.btnWithdraw).setOnClickListener {
            when (viewModel.apiRightWithdraw?.value) {
                ApiRightsStateScheduler.State.ALLOWED -> {
                    // Withdraw goes straight through when the main balance has funds; otherwise,
                    // if only the trading balance has funds, the dialog offers moving them to main
                    // first. With both empty the click is ignored.
                    when {
                        !viewModel.isMainBalanceEmpty() -> openWithdrawFragment()
                        !viewModel.isTradingBalanceEmpty() -> transferToMainDialog.show()
                        else -> Unit
                    }
                }
                ApiRightsStateScheduler.State.DENIED -> showKeyAlert(R.string.locked_withdraw_key)
                else -> Unit
            }
        }
        requireView().findViewById<FrameLayout>(R.id.btnTransfer).setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.AccountBalanceTransferToTrading)
            openTransferFragment("trades")
        }
        requireView().findViewById<FrameLayout>(R.id.layoutTrading).setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.AccountBalanceExchangeClicked)
            when {
                // An unknown (null) pair list does not count as empty here, so the check passes on
                // to the trading balance test.
                viewModel.exchangePairs.value?.isEmpty() == true -> showToast(R.string.no_exchange_pairs)
                viewModel.isTradingBalanceEmpty() -> showToast(R.string.trading_balance_is_empty)
                else -> exchangePairsDialog?.show()
            }
        }
        requireView().findViewById<FrameLayout>(R.id.layoutOnOrders).setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.AccountBalanceActiveOrdersClicked)
            openReportFragment()
        }

        requireView().findViewById<ConstraintLayout>(R.id.layoutSpotMargin).setOnClickListener {
            openSelectMarginFragment(false, SelectMarginFragment.Type.SpotMargin)
        }
        requireView().findViewById<ConstraintLayout>(R.id.layoutFuturesMargin).setOnClickListener {
            openSelectMarginFragment(false, SelectMarginFragment.Type.FuturesMargin)
        }
        requireView().findViewById<FrameLayout>(R.id.btnMargin).setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.AccountBalanceAddMargin)
            openSelectMarginFragment(true, SelectMarginFragment.Type.All)
        }
    }

    /**
     * The history key alert is shown again on every resume while payment information stays denied.
     */
    override fun onResume() {
        super.onResume()
        if (viewModel.apiRightPaymentInformation?.value == ApiRightsStateScheduler.State.DENIED)
            showKeyAlert(R.string.locked_history_key)
    }

    /**
     * Both dialogs are released here; touching transferToMainDialog creates it if it was never
     * shown.
     */
    override fun onDestroy() {
        super.onDestroy()
        exchangePairsDialog?.onCleared()
        transferToMainDialog.onCleared()
    }

    /**
     * Disabled only when both main and trading balances are empty; funds in either one enable it.
     */
    private fun setTransferButton() {
        if (viewModel.isMainBalanceEmpty() && viewModel.isTradingBalanceEmpty()) requireView().findViewById<FrameLayout>(R.id.btnTransfer).showActionDisabled(false)
        else requireView().findViewById<FrameLayout>(R.id.btnTransfer).showActionEnabled()
    }

    /**
     * Enabled when the withdraw right is anything but DENIED (null or still unknown included) and
     * the main balance is not empty; in all other cases disabled.
     */
    private fun setWithdrawButton() {
        if (viewModel.apiRightWithdraw?.value != ApiRightsStateScheduler.State.DENIED && !viewModel.isMainBalanceEmpty()) requireView().findViewById<TextView>(R.id.btnWithdraw).showActionEnabled()
        else requireView().findViewById<TextView>(R.id.btnWithdraw).showActionDisabled(true)
    }

    /**
     * Hidden when the trading balance is empty or the pair list is known to be empty; shown only
     * when the currency has payinEnabled true. If payinEnabled is false or the currency is not
     * loaded yet, the label is left as it was.
     */
    private fun setExchangeButton() {
        if (viewModel.isTradingBalanceEmpty() || viewModel.exchangePairs.value?.isEmpty() == true) requireView().findViewById<TextView>(R.id.tvExchange).gone()
        else if (viewModel.currency.value?.payinEnabled == true) requireView().findViewById<TextView>(R.id.tvExchange).visible()
    }

    /**
     * The "offline" flag is added only once the currency is loaded, set to the inverse of
     * payinEnabled; before that the deposit screen receives the ID alone.
     */
    private fun openDepositFragment() {
        AnalyticsManager.sendEvent(AnalyticsManager.Event.AccountBalanceDepositClicked)
        Navigation.goForward(DepositFragment().apply {
            arguments = bundleOf(BUNDLE_CURRENCY to currencyId).apply {
                viewModel.currency.value?.let { putBoolean("offline", !it.payinEnabled) }
            }
        })
    }

    /**
     * The blocked list is checked first against the lowercased ID, so a blocked currency opens the
     * disabled screen even if payout is enabled. Otherwise payoutEnabled true opens the normal
     * screen, and false or an unloaded currency opens the offline one.
     */
    private fun openWithdrawFragment() {
        AnalyticsManager.sendEvent(AnalyticsManager.Event.AccountBalanceWithdrawClicked)
        val navigation = when {
            getBlockedWithdrawCurrencies().contains(currencyId.lowercase()) -> DisabledWithdrawFragment()
            viewModel.currency.value?.payoutEnabled == true -> WithdrawFragment()
            else -> OfflineWithdrawFragment()
        }
        navigation.arguments = bundleOf(BUNDLE_CURRENCY to currencyId)
        Navigation.goForward(navigation)
        // The stored QR address is cleared after the navigation call, whichever withdraw screen
        // was chosen.
        WithdrawFragment.clearQrAddress()
    }

    /**
     * sideType is "main" from the dialog and "trades" from the transfer button. withdrawEnabled is
     * true only for an explicit ALLOWED, so a null or unknown right passes false.
     */
    fun openTransferFragment(sideType: String) {
        val withdrawEnabled = viewModel.apiRightWithdraw?.value == ApiRightsStateScheduler.State.ALLOWED
        val navigation: BaseFragmentNavigation = TransferFragment.newInstance(currencyId, sideType, Formatter.isUSDT(currencyId), withdrawEnabled)
        Navigation.goForward(navigation)
    }

    /**
     * Replaces the top of the EXCHANGE flow instead of pushing onto the current stack.
     */
    fun openTradesFragment(symbol: String, isMarginSymbol: Boolean) {
        AnalyticsManager.sendEvent(AnalyticsManager.Event.AccountBalanceGoToTrading)
        Navigation.replaceTop(TradesFragment.getInstance(symbol, true, isMarginSymbol), FlowTag.EXCHANGE)
    }

    /**
     * toTransfer is true only from the add-margin button with type All; the spot and futures rows
     * pass false with their own type.
     */
    private fun openSelectMarginFragment(toTransfer: Boolean, type: SelectMarginFragment.Type) {
        Navigation.goForward(SelectMarginFragment.newInstance(viewModel.currencyName, toTransfer, type))
    }

    /**
     * Opens reports for this currency in the ORDERS flow, reached from the in-orders row.
     */
    private fun openReportFragment() {
        Navigation.replaceTop(ReportsFragment.getInstance(viewModel.currencyName), FlowTag.ORDERS)
    }

    /**
     * Opens markets in the MARKETS flow with the currency name as search text, from the dialog's
     * "more pairs" action.
     */
    fun openMarketsFragment() {
        Navigation.replaceTop(
            MarketWrapperFragment.getInstance(
                searchText = viewModel.currencyName
            ),
            FlowTag.MARKETS
        )
    }

    private fun showKeyAlert(message: Int) {
        // Shown even when another key alert is already up.
        SharedActions.showKeyAlert(requireContext(), message, withLattency = false)
    }
}
