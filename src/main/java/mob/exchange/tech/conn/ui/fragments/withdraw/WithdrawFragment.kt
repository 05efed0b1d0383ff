/*
 * Shows a withdrawal form for one currency and sends the withdrawal to the exchange API.
 * onCreateView reads the currency id, address and amount from the arguments and picks the decimal
 * accuracy. onViewCreated wires the controls and loads currency data from RXCache or the network;
 * setCurrencyData then fills the fee, balance and network fields for the chosen network. An amount
 * watcher shows amount minus fee and disables the button when the amount is above the cached
 * available balance. A successful request copies the transaction id and opens a success dialog,
 * and QR scans hand back address and payment id through companion fields that onResume reads once.
 */
package mob.exchange.tech.conn.ui.fragments.withdraw

import android.Manifest
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.Spanned
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResultListener

import com.google.android.material.snackbar.Snackbar

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.math.BigDecimal
import java.util.regex.Matcher
import java.util.regex.Pattern

import kotlinx.android.synthetic.main.fragment_withdraw.*

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.cache.AppCache
import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.data.network.rest.dto.BalanceResponse
import mob.exchange.tech.conn.data.network.rest.dto.CurrencyResponse
import mob.exchange.tech.conn.data.network.rest.dto.WithdrawResponse
import mob.exchange.tech.conn.data.shedulers.ApiRightsStateScheduler
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.App
import mob.exchange.tech.conn.ui.dialogs.NetworkItem
import mob.exchange.tech.conn.ui.dialogs.SelectNetworkDialog
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.history.HistoryFragment
import mob.exchange.tech.conn.ui.fragments.withdraw.select_currency.SelectCurrencyWithdrawFragment
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.SharedActions
import mob.exchange.tech.conn.utils.extensions.cameraAvailable
import mob.exchange.tech.conn.utils.extensions.color
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.invisible
import mob.exchange.tech.conn.utils.extensions.visible
import mob.exchange.tech.conn.utils.inputlistener.ZerosAndLengthInputFilter

import retrofit2.HttpException
import mob.exchange.tech.conn.utils.ErrorWrapper

class WithdrawFragment : BaseFragmentNavigation() {

    /**
     * Holds every Rx subscription started here; onDestroyView clears it so callbacks that touch
     * views stop once the view is gone.
     */
    private val disposableBag = CompositeDisposable()
    /**
     * Decimal places used for rounding and by the amount input filter. It starts at 8 and
     * onCreateView replaces it with the per-currency value from AppCache when one exists, before
     * onViewCreated builds the filter.
     */
    private var accuracy = DEFAULT_ACCURACY

    /**
     * Must be present in the arguments under "currency"; the !! in onCreateView throws otherwise,
     * and almost every method reads it.
     */
    lateinit var currencyId: String
    lateinit var address: String

    /**
     * Prefill amount from the arguments; 0 means the field is prefilled with the available balance
     * instead. The withdraw click uses its own local amount, not this field.
     */
    var amount: Double = .0
    /**
     * Payout fee of the selected network, set in setCurrencyData; while it is 0 the amount watcher
     * leaves the receive field empty.
     */
    var fee: Double = .0

    /**
     * Set in setCurrencyData to the `network` value of the matched network, or to an empty string.
     * The multichain lookup and the memo check compare against it.
     */
    lateinit var selectedNetworkCode : String

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_withdraw, container, false)
        arguments?.let { bundle ->
            currencyId = bundle["currency"]!!.toString()
            address = bundle["address"]?.toString() ?: ""
            amount = bundle["amount"]?.toString()?.toDouble() ?: .0
        }

        // With no cached accuracy for this currency, the default of 8 stays.
        AppCache.withdrawCurrencyAccuracies[currencyId]?.let { accuracy = it }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        back_button.setOnClickListener {
            activity?.onBackPressed()
        }

        address_edit.setText(address)

        val currencyData = RXCache.currencies[currencyId]

        // The picker is enabled only when more than one network exists; null currency data counts
        // as zero networks.
        networkSelectLayout.isEnabled = (currencyData?.networks?.size ?: 0) > 1
        networkSelectLayout.setOnClickListener {
            openSelectNetworkDialog{ selectedNetwork ->
                setNetwork(selectedNetwork.network, selectedNetwork.networkCode)
                // currencyData!! relies on the picker being enabled only when cached data exists.
                // The picked code is mapped back to its `network` name, because setCurrencyData
                // matches on that field.
                setCurrencyData(currencyData!!, currencyData.networks?.find { it.code == selectedNetwork.networkCode }?.network ?: "")
            }
        }

        withdraw.setOnClickListener {
            // Checks run in order, address then amount; each failure shows an indefinite snackbar
            // and ends the click.
            if (displaySnackbarIfEditTextIsEmpty(address_edit, R.string.fill_withdrawal)) return@setOnClickListener
            if (displaySnackbarIfEditTextIsEmpty(amount_edit, R.string.amount_not_a_valid)) return@setOnClickListener
            try {
                val amount = amount_edit.text.toString().toDouble()
                val address = address_edit.text.toString()
                // A payment id is sent only when its field is visible and not empty; otherwise it
                // is null.
                val paymentId: String? =
                    if (payment_id_layout.visibility == View.VISIBLE) {
                        val paymentIdText = payment_id_edit.text.toString()
                        if (paymentIdText.isEmpty()) null else paymentIdText
                    } else null

                // Only networks flagged isMultichain are searched; the code sent is that of the
                // one whose `network` equals selectedNetworkCode, else null.
                val multichainId = currencyData?.networks?.filter { network -> network.isMultichain ?: false }?.firstOrNull{ network ->  network.network == selectedNetworkCode }?.code

                // The request runs on the io scheduler and results come back on the main thread.
                // On success, commission analytics send amount and fee as USDT estimates, then
                // onWithdraw shows the result.
                App.api.withdrawRx(
                    currencyId,
                    amount,
                    address,
                    paymentId,
                    multichainId
                )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe { disposable ->
                        App.firebaseCrashlytics.log("Sending withdraw request. Data [Currency:$currencyId, amount:$amount, address:$address, paymentId:$paymentId]")
                    }
                    .subscribeBy(onNext = { withdrawResponse ->
                        AnalyticsManager.sendEvent(
                            AnalyticsManager.Event.Commission,
                            RXCache.calcEstimatedForBalanceDouble(currencyId,amount,"USDT").toString(),
                            RXCache.calcEstimatedForBalanceDouble(currencyId,fee,"USDT").toString(),
                            "WITHDRAW"
                        )
                        val currencyName = currencyData?.shortName ?: currencyId
                        onWithdraw(withdrawResponse, "${Formatter.amount(amount)} $currencyName")
                        AnalyticsManager.sendEvent(AnalyticsManager.Event.SuccessfulWithdraw)
                    },
                        onComplete = {},
                        onError = {
                            if (it is HttpException) {
                                // HTTP errors go to ErrorWrapper.onWithdrawError, whose lambda
                                // shows the locked withdraw key alert; other errors are only
                                // recorded.
                                with(ErrorWrapper) { onWithdrawError(it) {
                                    SharedActions.showKeyAlert(
                                        requireContext(), R.string.locked_withdraw_key, false
                                    )
                                } }
                            } else {
                                App.firebaseCrashlytics.recordException(it)
                            }
                        })
                    .addTo(disposableBag)
            } catch (e: Exception) {
                App.firebaseCrashlytics.recordException(e)
            }
        }
        amount_edit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Example: fee 0.5 and input "2" give "1.5" rounded to accuracy; input "0.3" gives
                // "0", because computeFee floors negatives at zero.
                if (s.isNullOrBlank() || s.isEmpty() || fee == 0.0) {
                    wthdrw_receive_et.text = ""
                } else wthdrw_receive_et.text = computeFee(s.toString())

                val available = RXCache.getBalance(currencyId)?.available?.toDoubleOrNull()
                val amount = s.toString().toDoubleOrNull()

                // The button stays enabled unless both values parse and the amount is above the
                // available balance. With available "10", typing "12" shows the error and disables
                // the button; with no cached balance or unparsable text, it stays enabled.
                if (available == null || amount == null || amount <= available) {
                    availableError(false)
                    enableButton(true)
                } else {
                    availableError(true)
                    enableButton(false)
                }

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        })
        val currencyName = currencyData?.shortName ?: currencyId
        tv_withdraw_currency.text = currencyName

        address_edit.setText(address)
        val balance = RXCache.balances[currencyId] ?: BalanceResponse(currencyId)
        // A positive argument amount is rounded to accuracy. Otherwise the cached available
        // balance is used, or "0" when no balance is cached.
        val balanceAmount = if (amount > 0.0) {
            Formatter.amountWithAccuracyAndRounding(amount, accuracy)
        } else {
            (balance.available ?: "0").roundWithAccuracy()
        }

        // setText fires the watcher above, but fee is usually still 0 here, so the receive field
        // stays empty until setCurrencyData recomputes it.
        amount_edit.setText(balanceAmount)

        if (!context.cameraAvailable())
            // invisible keeps the button's layout space while hiding it when no camera exists.
            qr_fill.invisible()

        qr_fill.setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.WithdrawAddressIconClicked)
            requestPermission()
        }

        if (currencyData != null) {
            setCurrencyData(currencyData)
        } else {
            // Without cached data the currency is fetched and shown with its first network by
            // default; a failed fetch is ignored.
            App.api.getCurrency(currencyId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ currencyData ->
                    currencyData.mapCurrencyName()
                    setCurrencyData(currencyData)

                }, {}).addTo(disposableBag)
        }

        val currency = RXCache.getCurrency(currencyId)
        // The payment id field appears only when the selected network has isPayoutPaymentId set to
        // true. Its legend comes from RXCache.paymentIdNames, or a default string.
        val isMemoCurrency = currency?.networks?.firstOrNull { network ->
            network.network == selectedNetworkCode
        }?.isPayoutPaymentId == true

        if (isMemoCurrency) {
            payment_id_layout.visible()
            payment_id_legend.visible()
            payment_id_legend.text =
                RXCache.paymentIdNames[currencyId]?.paymentIdName
                    ?: getString(R.string.payment_id)
        } else {
            payment_id_layout.gone()
            payment_id_legend.gone()
        }

        textViewMarkets.setOnClickListener{
            Navigation.goForward(SelectCurrencyWithdrawFragment())
        }

        // The filters are replaced rather than added to. Because they are set after the prefill
        // setText, the prefilled amount is not checked by DecimalDigitsInputFilter.
        amount_edit.filters = arrayOf<InputFilter>(DecimalDigitsInputFilter(accuracy))
        amount_edit.addTextChangedListener(ZerosAndLengthInputFilter(editText = amount_edit) {})
    }
    /**
     * By default the first network's `network` value is chosen; all lookups below match on that
     * field.
     */
    private fun setCurrencyData(
        currencyData: CurrencyResponse,
        selectedNetwork: String = currencyData.networks?.firstOrNull()?.network ?: ""
    ) {
        // On the main thread runOnUiThread runs the block at once; with no attached activity
        // nothing is updated.
        activity?.runOnUiThread {
            val currentNetwork =
                currencyData.networks?.find { it.network == selectedNetwork }
            selectedNetworkCode =
                currencyData.networks?.find { it.network == selectedNetwork }?.network ?: ""
            val currencyName = currencyData.shortName
            tv_withdraw_fee?.text = "${getString(R.string.fee)} ${Formatter.amount(currentNetwork?.payoutFee)} $currencyName"
            wthdraw_amount_tv.text = currencyName
            wthdrw_receive_tv.text = currencyName
            val balance = RXCache.getBalance(currencyId)
            tv_withdraw_available_amount.text = (balance?.available ?: "0").roundWithAccuracy()
            tv_withdraw_available_currency.text = currencyName
            // The click handler keeps the balance read at this call, so it fills in that value
            // even if the cache changes later.
            ll_from_wallet.setOnClickListener {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.WithdrawMainAccountClicked)
                amount_edit.setText((balance?.available ?: "0").roundWithAccuracy())
            }

            val currentAsset = currencyData.networks?.find{ it.network == selectedNetwork }
            // A missing or unparsable payout fee becomes 0.
            fee = currentAsset?.payoutFee?.toDoubleOrNull() ?: .0

            setNetwork(currentAsset?.networkName, selectedNetwork)
            // Unlike the watcher, this does not blank the field when fee is 0, so the receive
            // field then shows the amount itself.
            wthdrw_receive_et.text = computeFee(amount_edit.text.toString())
        }
    }
    /**
     * setCurrencyData always passes a non-null code, so the grey colour appears only when a caller
     * passes null.
     */
    fun  setNetwork(networkName: String?, networkCode: String?){
        // Grey text while no network is chosen
        val colorId = if (networkCode == null) R.color.textAdditional_50 else R.color.textPrimary
        // With no context the colour falls back to 0.
        network.setTextColor(context?.color(colorId) ?: 0)
        network.text = networkName
    }
    fun onWithdraw(result: WithdrawResponse, amount: String) {
        // The transaction id is copied to the clipboard before the dialog opens.
        showTransactionId(result.id)
        context?.let { context ->
            val activityOnWithdraw = { dialog: Dialog ->
                AnalyticsManager.sendEvent(AnalyticsManager.Event.AccountMainPaymentHistoryClicked)
                val signState =
                    ApiRightsStateScheduler.paymentInformation
                if (signState == ApiRightsStateScheduler.State.ALLOWED) {
                    // The dismiss listener is removed first so dismissing does not also call
                    // onBackPressed after replaceTop. If rights are denied, a key alert is shown
                    // and the dialog stays open; any other state does nothing.
                    dialog.setOnDismissListener(null)
                    Navigation.replaceTop(HistoryFragment())
                    dialog.dismiss()
                } else if (signState == ApiRightsStateScheduler.State.DENIED) {
                    SharedActions.showKeyAlert(
                        requireContext(),
                        R.string.locked_history_key,
                        false
                    )
                }
            }
            val dialog = WithdrawSuccessDialog(context, amount, activityOnWithdraw)
            // Any other way of closing the dialog leaves the withdraw screen.
            dialog.setOnDismissListener {
                activity?.onBackPressed()
            }
            dialog.show()
        }
    }

    private fun openSelectNetworkDialog(resultListener: (NetworkItem) -> Unit){

        SelectNetworkDialog().apply {
            arguments = bundleOf(
                "KEY_REQUEST_KEY" to KEY_SELECT_NETWORK,
                "KEY_CURRENCY" to currencyId
            )
            // The listener is registered on this fragment under KEY_SELECT_NETWORK, the same key
            // the dialog gets, so each open replaces the earlier listener. A result without a
            // NetworkItem is ignored.
            this@WithdrawFragment.setFragmentResultListener(KEY_SELECT_NETWORK) { _, bundle ->
                bundle.getParcelable<NetworkItem>("KEY_SELECTED_NETWORK")?.let{
                    resultListener(it)
                    return@setFragmentResultListener
                }
            }
        }.show(requireFragmentManager(), null)
    }
    private fun showTransactionId(transactionId: String) {
        // activity!! throws if the fragment is detached.
        val clipboard = activity!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
        val clip: ClipData = ClipData.newPlainText("withdraw", transactionId)
        clipboard?.setPrimaryClip(clip)
    }


    private fun requestPermission() {
        // Permission missing and no rationale needed: the system prompt is requested. If a
        // rationale should be shown, nothing happens. With permission granted, the QR screen
        // opens, but only when the currency is cached.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(
                    requireActivity(),
                    Manifest.permission.CAMERA
                )
            ) {
                requestPermissions(
                    arrayOf(Manifest.permission.CAMERA), MY_PERMISSIONS_CAMERA
                )
            }
        } else {
            val currency = RXCache.getCurrency(currencyId)
            currency?.let {
                val fragment = QRWithdrawFragment.newInstance(it.fullName, it.id)
                Navigation.goForward(fragment)
            }
        }
    }

    private fun fillAddressFromQr() {
        // An empty qrAddress means there is no pending scan. The payment id is written even if its
        // field is hidden.
        if (qrAddress.isEmpty()) {
            return
        }
        address_edit.setText(qrAddress)
        payment_id_edit.setText(qrPaymentId)
        // Clearing makes each scan apply only once.
        clearQrAddress()
    }

    override fun onResume() {
        super.onResume()
        // Runs when returning from the QR screen, so the scanned values land in the form.
        fillAddressFromQr()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // clear, not dispose, so the bag can still accept subscriptions if the view is created
        // again.
        disposableBag.clear()
    }

    /**
     * Subtraction uses BigDecimal built from the fee's string form, which avoids binary rounding
     * in the result. Example: "1" minus fee 0.0005 gives 0.9995; unparsable input or a result of
     * zero or less gives "0".
     */
    private fun computeFee(amount: String) = (amount.toBigDecimalOrNull()?.subtract(
        fee.toString().toBigDecimal()
    ))?.run {
        if (this > BigDecimal.ZERO) roundWithAccuracy() else "0"
    } ?: "0"

    private fun displaySnackbarIfEditTextIsEmpty(editText: EditText, errorMessage: Int): Boolean {
        // Returns true so the caller aborts. Without a view no snackbar appears, but true is still
        // returned.
        if (editText.text.isNullOrBlank()) {
            view?.let {
                val snackbar = Snackbar.make(it, getString(errorMessage), Snackbar.LENGTH_INDEFINITE)
                snackbar.setAction("Ok") {
                    snackbar.dismiss()
                }
                snackbar.show()
            }
            return true
        }
        return false
    }

    /**
     * Both overloads round with the current accuracy through Formatter.
     */
    private fun String.roundWithAccuracy() =
        Formatter.amountWithAccuracyAndRounding(this, accuracy)

    private fun BigDecimal.roundWithAccuracy() =
        Formatter.amountWithAccuracyAndRounding(this, accuracy)

    private fun enableButton(enable: Boolean) {
        if (enable) {
            withdraw.isEnabled = true
            withdraw.alpha = 1f
        } else {
            withdraw.isEnabled = false
            // A disabled button is drawn at half opacity.
            withdraw.alpha = 0.5f
        }
    }

    private fun availableError(error: Boolean) {
        if (error) {
            // The error text and red border appear and disappear together.
            tv_withdraw_amount_error.visibility = View.VISIBLE
            amount_layout.setBackgroundResource(R.drawable.rounded_corners_2dp_with_red_borders)
        } else {
            tv_withdraw_amount_error.visibility = View.GONE
            amount_layout.setBackgroundResource(R.drawable.rounded_corners_2dp_with_borders)
        }
    }

    // Limits how many digits may follow the decimal point
    class DecimalDigitsInputFilter(digitsAfterZero: Int) : InputFilter {
        /**
         * Accuracy 0 or less allows digits only; otherwise digits plus an optional dot and up to N
         * decimals. Example with N 2: "12.34" matches and "12.345" does not.
         */
        private val pattern: Pattern = Pattern.compile(
            if (digitsAfterZero <= 0) "[0-9]*" else "[0-9]+((\\.[0-9]{0," + digitsAfterZero + "})?)"
        )

        override fun filter(
            source: CharSequence,
            start: Int,
            end: Int,
            dest: Spanned,
            dstart: Int,
            dend: Int
        ): CharSequence? {
            // Only text inserted after an existing dot is checked, and source is appended to the
            // whole of dest rather than placed at dstart. Example: dest "1.2" with "3" typed at
            // the end tests "1.23". Returning "" rejects the input and null keeps it; typing the
            // first dot, or anything before it, passes unchecked.
            val dotPos = dest.toString().indexOf('.')

            return when {
                dotPos == -1 -> null
                dstart > dotPos -> {
                    val matcher: Matcher = pattern.matcher("" + dest + source)
                    if (!matcher.matches()) {
                        return ""
                    }
                    return null
                }
                else -> null
            }
        }
    }

    companion object {
        private const val DEFAULT_ACCURACY = 8

        private const val MY_PERMISSIONS_CAMERA = 1

        private const val KEY_SELECT_NETWORK = "KEY_SELECT_NETWORK"

        /**
         * JvmName avoids a JVM signature clash with the setter generated for the var qrAddress;
         * the same holds for qrPaymentId below.
         */
        @JvmName("setQrAddressFn") fun setQrAddress(value: String) { qrAddress = value }
        var qrAddress: String = ""
        @JvmName("setQrPaymentIdFn") fun setQrPaymentId(value: String) { qrPaymentId = value }
        var qrPaymentId: String = ""

        /**
         * Resets both values together so a stale payment id cannot follow a new address.
         */
        fun clearQrAddress() {
            qrAddress = ""
            qrPaymentId = ""
        }
    }

}
