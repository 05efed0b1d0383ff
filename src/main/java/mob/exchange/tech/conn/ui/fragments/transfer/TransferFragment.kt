/*
 * Lets the user move one currency's balance between the main, trades and derivatives accounts,
 * then offers a follow-up action once the transfer is done. The factory methods write the
 * currency, the starting side, the allowed source and destination lists and a withdraw flag into
 * the arguments. onCreate turns these into AccountType values and passes them to
 * TransferViewModel. The view then redraws from the view model's state and available lists, and
 * handles its completion and error events. Account pickers send the chosen type back through a
 * fragment result into viewModel.setState. A completed transfer opens a success dialog chosen by
 * destination, which can navigate to withdraw, trades or markets.
 */
package mob.exchange.tech.conn.ui.fragments.transfer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResultListener

import io.reactivex.disposables.CompositeDisposable

import java.util.Locale

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.domain.common.getBlockedWithdrawCurrencies
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.navigation.flow.FlowTag
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.markets.MarketWrapperFragment
import mob.exchange.tech.conn.ui.fragments.trades.TradesFragment
import mob.exchange.tech.conn.ui.fragments.transfer.select_currency.SelectCurrencyTransferFragment
import mob.exchange.tech.conn.ui.fragments.withdraw.DisabledWithdrawFragment
import mob.exchange.tech.conn.ui.fragments.withdraw.OfflineWithdrawFragment
import mob.exchange.tech.conn.ui.fragments.withdraw.WithdrawFragment
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.ErrorWrapper
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.inputlistener.ZerosAndLengthInputFilter
import mob.exchange.tech.conn.utils.setDebounceClickListener
import mob.exchange.tech.conn.utils.extensions.showToast

import org.koin.androidx.viewmodel.ext.android.viewModel

class TransferFragment : BaseFragmentNavigation() {

    companion object {

        const val KEY_REQUEST_SOURCE = "REQUEST_CODE_SOURCE"
        const val KEY_REQUEST_DESTINATION = "KEY_REQUEST_DESTINATION"

        /**
         * Fallback used for both the sources and the destinations whenever the matching list
         * argument is absent, for example when the fragment was built without newInstance.
         */
        private val DEFAULT_AVAILABLE_DESTINATIONS = AccountType.getAvailableTypes()

        /**
         * Delegates to the full factory with one derivatives flag that controls both directions;
         * main and trades are always allowed here.
         */
        fun newInstance(currency: String?, side: String?, allowDerivatives: Boolean, allowWithdraw: Boolean = true) : TransferFragment {
            val isSpot = side == "trades"
            return newInstance(currency, side = side, allowWithdraw = allowWithdraw,
                allowDerivativesDestination = allowDerivatives, allowDerivativesSource = allowDerivatives,
                allowTradesDestination = true, allowTradesSource = true, allowMainDestination = true, allowMainSource = true)
        }

        fun newInstance(
            currency: String?,
            side: String?,
            allowWithdraw: Boolean = true,
            allowDerivativesDestination: Boolean = true,
            allowDerivativesSource: Boolean = true,
            allowTradesDestination: Boolean = true,
            allowTradesSource: Boolean = true,
            allowMainDestination: Boolean = true,
            allowMainSource: Boolean = true
        ): TransferFragment {
            // Both lists start with all three side strings, and each false flag removes one. For
            // example, allowDerivativesDestination = false gives destinations ["main", "trades"].
            // The strings must match the cases in sideToAccountType, or mapNotNull drops them
            // later.
            val destinations = arrayListOf("main", "derivatives", "trades")
            val sources = arrayListOf("main", "derivatives", "trades")

            if (!allowDerivativesDestination) destinations.remove("derivatives")
            if (!allowDerivativesSource) sources.remove("derivatives")
            if (!allowTradesDestination) destinations.remove("trades")
            if (!allowTradesSource) sources.remove("trades")
            if (!allowMainDestination) destinations.remove("main")
            if (!allowMainSource) sources.remove("main")

            return TransferFragment().apply {
                arguments = Bundle().apply {
                    putString("currency", currency)
                    putString("side", side)
                    putStringArrayList("destinations", destinations)
                    putStringArrayList("sources", sources)
                    // Read back in onCreate with a default of true, so a missing flag allows
                    // withdrawal.
                    putBoolean("allowWithdraw", allowWithdraw)
                }
            }
        }
    }

    /**
     * Unknown or null sides map to null, which onCreate passes unchanged to setInitialState as the
     * initial destination.
     */
    private fun sideToAccountType(side: String?): AccountType? {
        return when(side) {
            "derivatives" -> AccountType.DERIVATIVES
            "trades" -> AccountType.SPOT
            "main"-> AccountType.WALLET
            else -> null
        }
    }

    /**
     * A null list falls back to DEFAULT_AVAILABLE_DESTINATIONS. An empty list stays empty, and
     * unrecognised strings are dropped rather than failing.
     */
    private fun sidesToAccountTypes(sides: List<String>?): List<AccountType> {
        return if (sides != null) {
            sides.mapNotNull { sideToAccountType(it) }
        } else DEFAULT_AVAILABLE_DESTINATIONS
    }

    /**
     * Lives only as long as the view: created in onViewCreated and disposed in onDestroyView.
     */
    var disposable: CompositeDisposable? = null

    var currencyId: String? = null
    var currency: String = ""
    private var allowWithdraw: Boolean = false

    private val viewModel: TransferViewModel by viewModel()

    /**
     * The view model is seeded here, before any observer is attached in onViewCreated, so the
     * first state the view sees already reflects the arguments.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val currency = arguments?.getString("currency") ?: ""
        viewModel.currencyId.value = currency

        val initialDest = sideToAccountType(arguments?.getString("side"))
        val availDestinations = sidesToAccountTypes(arguments?.getStringArrayList("destinations"))
        val availSources = sidesToAccountTypes(arguments?.getStringArrayList("sources"))

        viewModel.setInitialState(destination = initialDest, availableSources = availSources, availableDestinations = availDestinations)

        currencyId = arguments?.getString("currency") ?: ""
        allowWithdraw = arguments?.getBoolean("allowWithdraw", true) ?: true
        // Short display name from RXCache. It is empty when the currency is missing from the
        // cache, and it serves as the label after every amount and as the market search text.
        this.currency = RXCache.getCurrency(currencyId ?: "")?.shortName ?: ""
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
            = inflater.inflate(R.layout.fragment_transfer, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A fresh instance is needed for each view, because the previous one is disposed in
        // onDestroyView and a disposed CompositeDisposable cannot be reused.
        disposable = CompositeDisposable()

        requireView().findViewById<TextView>(R.id.tv_transfer_currency).text = currency

        observeViewModel()
        onClickSetup()

        requireView().findViewById<TextView>(R.id.text_view_currency).text = currency

        requireView().findViewById<EditText>(R.id.transfer_amount_et)
            .addTextChangedListener(ZerosAndLengthInputFilter(editText = requireView().findViewById<EditText>(R.id.transfer_amount_et)) { })
    }

    private fun observeViewModel() {
        // Each emission is a source and destination pair. It rewrites both titles and balances and
        // prefills the amount field.
        viewModel.state.observe(viewLifecycleOwner) { (source, destination) ->
            requireView().findViewById<TextView>(R.id.from_side_tw).text = getString(source.title)
            requireView().findViewById<TextView>(R.id.to_side_tw).text = getString(destination.title)

            val sourceAvailable = source.getBalance(currencyId)
            val destinationAvailable = destination.getBalance(currencyId)

            requireView().findViewById<TextView>(R.id.from_available).text = "$sourceAvailable $currency"
            requireView().findViewById<TextView>(R.id.to_available).text = "$destinationAvailable $currency"

            requireView().findViewById<TextView>(R.id.trnasfer_available_tv).run {
                text = "$sourceAvailable $currency"
                // Re-registered on every emission, so tapping always inserts the balance of the
                // current source.
                setOnClickListener {
                    AnalyticsManager.sendEvent(AnalyticsManager.Event.TransferClickedAvlbForAmount)
                    requireView().findViewById<EditText>(R.id.transfer_amount_et).setText(sourceAvailable)
                }
            }

            // Any state change, including a swap, overwrites whatever the user typed with the full
            // source balance.
            requireView().findViewById<EditText>(R.id.transfer_amount_et).setText(sourceAvailable)
        }

        // Both selectors are rebuilt on each emission. A source pick keeps the current destination
        // from state.value, which is null if no state has been set yet.
        viewModel.available.observe(viewLifecycleOwner) { (sources, destinations) ->
            setupSelector(
                accounts = sources,
                dropDownArrow = requireView().findViewById(R.id.from_drop_down),
                leftItemLayout = requireView().findViewById(R.id.from_layout),
                requestKey = KEY_REQUEST_SOURCE,
                resultListener = { viewModel.setState(it, viewModel.state.value?.destination) }
            )
            // A destination pick keeps the current source unchanged.
            setupSelector(
                accounts = destinations,
                dropDownArrow = requireView().findViewById(R.id.to_drop_down),
                leftItemLayout = requireView().findViewById(R.id.to_layout),
                requestKey = KEY_REQUEST_DESTINATION,
                resultListener = { viewModel.setState(viewModel.state.value?.source, it) }
            )
        }

        // Both events are consumed through doOnce. Errors are passed to ErrorWrapper and the user
        // sees only a generic toast.
        viewModel.transferComplete.observe(viewLifecycleOwner) { event -> event.doOnce { onTransferComplete(it) } }
        viewModel.onError.observe(viewLifecycleOwner) { event -> event.doOnce { ErrorWrapper.onError(it); showToast(R.string.something_went_wrong) } }

    }

    private fun setupSelector(
        accounts: List<AccountType>,
        dropDownArrow: View,
        leftItemLayout: View,
        requestKey: String,
        resultListener: (AccountType) -> Unit
    ) {
        // With zero or one account the arrow is hidden and no listener is set, so that side is
        // fixed. For example, sources ["main"] gives GONE.
        dropDownArrow.visibility = if (accounts.size <= 1) View.GONE else View.VISIBLE

        // The old listener is cleared first, since a later emission may shrink the list to one
        // account.
        leftItemLayout.setOnClickListener(null)
        if (accounts.size > 1) {
            leftItemLayout.setOnClickListener { openAccountSelectDialog(accounts, requestKey, resultListener) }
        }
    }

    /**
     * The dialog receives the request key, the currency and the enum names of the accounts. The
     * reply's KEY_ACCOUNT_TYPE is parsed with AccountType.valueOf, which throws on a name that is
     * not an enum constant.
     */
    private fun openAccountSelectDialog(availableAccounts: List<AccountType>, requestKey: String, resultListener: (AccountType) -> Unit) {
        AccountSelectDialog().apply {
            arguments = bundleOf(
                "KEY_REQUEST_KEY" to requestKey,
                "KEY_CURRENCY" to viewModel.currencyId.value,
                "KEY_ACCOUNTS" to availableAccounts.map { it.name }.toTypedArray()
            )
            // Qualified because inside apply the receiver is the dialog. Registering again for the
            // same key replaces the earlier listener, so repeated opens do not stack callbacks.
            this@TransferFragment.setFragmentResultListener(requestKey) { _, bundle ->
                bundle.getString("KEY_ACCOUNT_TYPE")?.let { accountTypeName ->
                    resultListener.invoke(AccountType.valueOf(accountTypeName))
                }
            }
        }.show(requireFragmentManager(), null)
    }

    /**
     * Clears the amount and builds the message from the source and destination titles, then picks
     * the success dialog by destination.
     */
    internal fun onTransferComplete(transferResult: TransfersCompletionResult) {
        requireView().findViewById<EditText>(R.id.transfer_amount_et).setText("")

        val amount = "${Formatter.amount(transferResult.amount)} $currency"
        val message = getString(R.string.transferred_from_x_to_y, getString(transferResult.source.title), getString(transferResult.destination.title))

        when (transferResult.destination) {
            AccountType.WALLET -> createTransferToMainDialog().show(message, amount)
            AccountType.SPOT -> createTransferToTradingDialog().show(message, amount)
            AccountType.DERIVATIVES -> createTransferToDerivativesDialog().show(message, amount)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Safe call, because disposable stays null if the view was never created.
        disposable?.dispose()
    }

    private fun createTransferToDerivativesDialog(): TransferToDerivativesSuccessDialog = TransferToDerivativesSuccessDialog(requireContext())

    /**
     * The withdraw button shows only when allowWithdraw is set. On click, a blocked currency is
     * checked first by its lowercase id. Otherwise payoutEnabled decides between the online and
     * offline withdraw screens.
     */
    private fun createTransferToMainDialog(): TransferToMainSuccessDialog {
        val dialog = TransferToMainSuccessDialog(requireContext())
        dialog.setWithdrawVisible(allowWithdraw)
        dialog.setOnBtnWithdrawClick {
            val blockedCurrencies = getBlockedWithdrawCurrencies()
            val context = when {
                // withdrawal is blocked for this currency
                blockedCurrencies.contains(currencyId?.lowercase(Locale.ROOT).orEmpty()) -> {
                    DisabledWithdrawFragment()
                }

                // Only an explicit true counts, so a currency missing from RXCache leads to
                // OfflineWithdrawFragment.
                RXCache.getCurrency(currencyId ?: "")?.payoutEnabled == true -> {
                    WithdrawFragment()
                }

                else -> {
                    OfflineWithdrawFragment()
                }
            }.apply {
                // Every withdraw screen gets the same "currency" argument key that this fragment
                // itself reads.
                arguments = Bundle().apply { putString("currency", currencyId) }
            }

            // The QR address is cleared after navigating, whichever withdraw screen was chosen.
            Navigation.replaceTop(context)
            WithdrawFragment.clearQrAddress()
        }

        return dialog
    }

    private fun createTransferToTradingDialog(): TransferToTradingSuccessDialog {
        // A null currency id is passed as an empty string.
        val dialog = TransferToTradingSuccessDialog(requireContext(), currencyId ?: "")
        dialog.setToTrades {
            Navigation.replaceTop(TradesFragment.getInstance(it), FlowTag.EXCHANGE)
        }
        dialog.setViewMorePairs {
            // The markets screen opens pre-filtered by the short name rather than by the currency
            // id.
            Navigation.replaceTop(MarketWrapperFragment.getInstance(searchText = currency), FlowTag.MARKETS)
        }

        return dialog
    }

    /**
     * The swap button only calls switch; the state observer then redraws the sides and resets the
     * amount.
     */
    private fun onClickSetup() {
        requireView().findViewById<ImageButton>(R.id.revert_transfer_side_btn)?.setOnClickListener { viewModel.switch() }
        requireView().findViewById<ImageButton>(R.id.back_button).setOnClickListener { activity?.onBackPressed() }
        requireView().findViewById<Button>(R.id.transfer_to_btn)?.setDebounceClickListener {
            // The raw text, possibly null, is passed unparsed to the view model, and the debounce
            // limits rapid repeated submits.
            val amount = requireView().findViewById<EditText>(R.id.transfer_amount_et)?.text?.toString()
            viewModel.transfer(amount)
        }
        requireView().findViewById<LinearLayout>(R.id.layout_transfer_currency).setOnClickListener {
            Navigation.goForward(SelectCurrencyTransferFragment())
        }

    }
}
