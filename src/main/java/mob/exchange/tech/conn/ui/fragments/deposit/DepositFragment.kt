/*
 * Shows the deposit screen for one currency. It chooses among three states: a blocked-currency
 * notice, an offline notice, or the live deposit content. For live content, the currency's cached
 * networks choose a network, which sets the warning, destination tag and contract rows, and an
 * address request whose result fills the address, payment id and QR code. The loading flags and
 * the disposables tie that request to the lifecycle: a request cut off by onStop is sent again in
 * onStart with the same network code. Picking another network through the dialog repeats this
 * path.
 */
package mob.exchange.tech.conn.ui.fragments.deposit

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResultListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.fragment_deposit.*

import mob.exchange.tech.conn.BuildConfig
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.data.network.rest.dto.DepositResponse
import mob.exchange.tech.conn.data.network.sockets.datasource.NetworkBroadcast
import mob.exchange.tech.conn.domain.common.blockedDepositCurrencies
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.navigation.flow.FlowTag
import mob.exchange.tech.conn.ui.App
import mob.exchange.tech.conn.ui.dialogs.NetworkItem
import mob.exchange.tech.conn.ui.dialogs.SelectNetworkDialog
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.account.AccountFragment
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.ErrorWrapper
import mob.exchange.tech.conn.utils.Utils
import mob.exchange.tech.conn.utils.extensions.color
import mob.exchange.tech.conn.utils.extensions.ellipsizeStart
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.invisible
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.extensions.visible

import timber.log.Timber
import java.util.Locale

class DepositFragment : BaseFragmentNavigation() {

    companion object {
        /**
         * Request key shared by the network dialog's arguments and the result listener, so the
         * dialog's result reaches this fragment.
         */
        private const val KEY_SELECT_NETWORK = "KEY_SELECT_NETWORK"
    }

    /**
     * Set in onCreateView from the "currency" argument, or empty if absent; every cache lookup and
     * API call uses it as the key.
     */
    private lateinit var currency: String
    /**
     * Last address response from onDepositAddress; sharing does nothing until it is set.
     */
    private var depositInfo: DepositResponse? = null
    private var offline = false
    /**
     * Created on first use and reused, so each setText replaces the message of the single toast
     * instead of queueing new ones.
     */
    private val toast: Toast by lazy {
       Toast.makeText(context, "", Toast.LENGTH_LONG)
    }
    private val compositeDisposable = CompositeDisposable()
    /**
     * Network code of the latest address request, kept so onStart can repeat the same request.
     */
    private var addressNetworkCode: String? = null
    /**
     * True between showLoading and hideLoading, so a request is in flight.
     */
    private var addressLoading = false
    /**
     * Set in onStop when a request was still loading, because clearing the disposables cancels it;
     * onStart then fetches the address again.
     */
    private var reloadAddress = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_deposit, container, false)
        currency = arguments?.getString("currency", "") ?: ""
        offline = arguments?.getBoolean("offline", false) ?: false
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        tv_deposit_currency.text = RXCache.currencies[currency]?.shortName ?: currency
        back_button.setOnClickListener { activity?.onBackPressed() }
        layout_title.setOnClickListener {
            Navigation.goForward(SelectDepositCurrencyFragment())
        }
        // The blocked check comes first and is case-insensitive, so a blocked currency shows only
        // the notice and skips the offline and live paths.
        if (blockedDepositCurrencies.contains(currency.toLowerCase(Locale.ROOT))) {
            showBlockedDepositFrame()
        } else {
            layout_deposit_freewallet.visibility = if (BuildConfig.FREEWALLET_INTEGRATION) View.VISIBLE else View.GONE
            if (offline) {
                showOfflineFrame()
            } else {
                deposit_content.visible()
                initClickListener()
                // Click listeners are set before loading, so the copy and share buttons are live
                // as soon as an address arrives.
                getDepositInfo()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        if (reloadAddress) {
            getDepositAddress(addressNetworkCode)
        }
    }

    override fun onStop() {
        // Record whether the address was still loading before clear() drops the subscription;
        // otherwise the address would stay stuck on its progress bars after returning.
        reloadAddress = addressLoading
        addressLoading = false
        // clear() keeps the container usable for requests added after onStart, while dispose() in
        // onDestroy ends it for good.
        compositeDisposable.clear()
        super.onStop()
    }

    override fun onDestroy() {
        compositeDisposable.dispose()
        super.onDestroy()
    }

    private fun showLoading() {
        // Marks the request as in flight, which onStop reads to decide on a reload.
        addressLoading = true
        pb_image.visible()
        qr_image.gone()
        group_deposit_address.invisible()
        pb_deposit_address.visible()
        group_deposit_peyment_id.invisible()
        pb_deposit_peyment_id.visible()
        tv_deposit_address.gone()
    }

    private fun showOfflineFrame() {
        offline_state.visible()
        btn_withdraw_to_account.setOnClickListener {
            Navigation.setActiveFlow(FlowTag.ACCOUNT, AccountFragment())
        }

        val systemMonitoring = context?.getString(R.string.url_system_monitoring_generated)
        if (systemMonitoring.isNullOrEmpty()) {
            open_system_monitor?.gone()
        } else {
            val spanText = DepositFragmentClickableSpan(link = systemMonitoring, fragment = this@DepositFragment)
            val spanTextString = getString(R.string.deposits_refer_2)
            val finalText = "${getString(R.string.deposits_refer_1)} $spanTextString ${getString(R.string.deposits_refer_3)}"
            // The clickable span covers the middle string, found by its first occurrence in the
            // joined text. For example, with parts "A", "B" and "C", the text is "A B C" and the
            // span runs from index 2 to 3.
            val clickableIndexStart = finalText.indexOf(spanTextString)
            val clickableIndexEnd = clickableIndexStart + spanTextString.length
            open_system_monitor.movementMethod = LinkMovementMethod.getInstance()
            open_system_monitor.text = SpannableString(finalText).apply {
                setSpan(spanText, clickableIndexStart, clickableIndexEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            }
        }
    }

    private fun showBlockedDepositFrame() {
        tvBlockedDeposit.text = getString(R.string.blocked_deposit, getString(R.string.url_home_page_generated))
        btnGoToWeb.setOnClickListener {
            val intent: Intent = Intent(Intent.ACTION_VIEW).also {
                it.data = Uri.parse(getString(R.string.url_fiat_instuction_generated))
            }
            requireContext().startActivity(intent)
        }
        containerBlockedDeposit.visible()
        deposit_content.gone()
        layout_deposit_freewallet.gone()
    }

    /**
     * Also called from the new-address callbacks, which is why it is internal, and it clears the
     * in-flight flag.
     */
    internal fun hideLoading() {
        addressLoading = false
        pb_image.gone()
        qr_image.visible()
        group_deposit_address.visible()
        pb_deposit_address.gone()
        group_deposit_peyment_id.visible()
        pb_deposit_peyment_id.gone()
        tv_deposit_address.visible()
    }

    private fun getDepositInfo() {

        // Nothing is requested when the currency is missing from the cache or payin is disabled,
        // so the content stays in its initial state.
        RXCache.currencies[currency]?.let { cur ->
            Timber.e("currencyResponse: $cur")
            if (cur.payinEnabled) {
                val network = cur.networks?.firstOrNull()
                // A code is sent only when there is a choice. With one network, setNetwork gets
                // null, so the name is grey and the address is requested without a network code.
                // The warning and contract rows below still get that network's real code.
                setNetwork(
                    networkName = network?.networkName,
                    networkCode = if ((cur.networks?.size?:0) > 1) network?.code else null
                )
                updateWarningAndDestinationTag(network?.code)
                updateContractInformation(network?.code)
            }
        }
    }

    fun updateContractInformation(networkCode: String?) {
        // This local shadows the currency field inside the function, so it holds the cached
        // currency object.
        val currency = RXCache.currencies[currency]?: return
        val network = currency.networks?.find {
            it.code == networkCode
        }
        // A null or unknown code finds no network, which hides the contract row.
        if (network == null) {
            layout_contract.gone()
        } else {
            val cont = network.contractAddress?.ellipsizeStart(visibleChars = 5, ellipsize = "***")
            if (cont.isNullOrBlank()) {
                layout_contract.gone()
            } else {
                layout_contract.visible()
                tv_contract_text.text = cont
            }
        }
    }

    internal fun updateWarningAndDestinationTag(networkCode: String?) {
        val currencyResponse = RXCache.currencies[currency] ?: return
        // The payment-id rule comes from the network matching the code, so a null code needs a
        // network whose code is also null.
        val isIdRequired = currencyResponse.networks?.find {
            it.code == networkCode
        }?.isPayinPaymentId == true

        if (isIdRequired) {
            // Uses the cached name for this currency, such as a tag or memo label, and otherwise
            // the English "payment id" string.
            val paymentIdName = RXCache.paymentIdNames[currency]?.paymentIdName
                ?: Utils.getStringByLocal(context, R.string.payment_id, "en")
            tv_deposit_warning_destination_tag.visible()
            tv_deposit_warning_destination_tag.text = getString(R.string.deposits_without_payment_id_will_be_lost, paymentIdName)
            layout_deposit_destination_tag.visible()
            tv_deposit_payment_id_label.text = paymentIdName
        } else {
            layout_deposit_destination_tag.gone()
            tv_deposit_address.visible()
            btn_deposit_copy_show_address.text = getString(R.string.copy)
        }
    }

    private fun getDepositAddress(networkCode: String?) {
        addressNetworkCode = networkCode
        // The reload flag is reset here so a later onStart does not send a second request.
        reloadAddress = false
        showLoading()
        compositeDisposable.add(App.api.getDepositAddress(currency, networkCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = {
                            hideLoading()
                            if (NetworkBroadcast.isConnected() == true) {
                                // Error messages appear only when the connection is reported as
                                // up; false or null shows nothing beyond hiding the loaders.
                                with(ErrorWrapper) { onDepositError(it) }
                            }
                        },
                        onComplete = DepositAddressComplete(),
                        onNext = {
                            hideLoading()
                            onDepositAddress(it.first())
                        }
                ))
    }

    private fun initClickListener() {
        btn_deposit_copy_show_address.setOnClickListener {
            // Two-step button: when the address is hidden because a payment id is required, the
            // first tap reveals it and becomes "copy"; later taps copy it.
            if (tv_deposit_address.visibility == View.GONE) {
                tv_deposit_address.visible()
                btn_deposit_copy_show_address.text = getString(R.string.copy)
            } else {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.AccountDepositCopyClicked)
                val clipboard = activity!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
                toast.setText(getString(R.string.address_copied))
                val clip = ClipData.newPlainText("deposit_address", tv_deposit_address.text)
                clipboard?.setPrimaryClip(clip)
                toast.show()
            }
        }

        btn_deposit_copy_payment_id.setOnClickListener {
            val clipboard = activity!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
            toast.setText(getString(R.string.copied_to_clipboard, tv_deposit_payment_id_label.text))
            val clip = ClipData.newPlainText("deposit_payment_id", tv_deposit_payment_id.text)
            clipboard?.setPrimaryClip(clip)
            toast.show()
        }

        btn_deposit_create_new.setOnClickListener {
            // This request uses only the currency, not the selected network code.
            showLoading()
            compositeDisposable.add(App.api.newDepositAddress(currency)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                            onError = NewDepositAddressError(this),
                            onComplete = NewDepositAddressComplete(),
                            onNext = NewDepositAddressNext(this)
                    ))
            // The button stays disabled until onDepositAddress enables it again, so repeated taps
            // cannot start overlapping requests.
            btn_deposit_create_new?.isClickable = false
        }

        btn_deposit_share.setOnClickListener {
            depositInfo?.let { deposit ->
                AnalyticsManager.sendEvent(AnalyticsManager.Event.AccountDepositShareClicked)

                val sendIntent: Intent = Intent().apply {
                    action = Intent.ACTION_SEND
                    type = "text/plain"
                }

                val message = StringBuilder()
                RXCache.getCurrency(currency)?.let { cur ->
                    message.apply {
                        append(getString(R.string.address))
                        append(" - ")
                        append(deposit.address)

                        // Uses the currency-level payment-id flag, not the network one, and adds
                        // the line only when the response has a payment id. For example, the text
                        // becomes "Address - X" followed by a second line with the id name, a dash
                        // and the id.
                        if (cur.payinPaymentId && deposit.paymentId != null) {
                            val paymentIdName = RXCache.paymentIdNames[currency]?.paymentIdName
                                ?: Utils.getStringByLocal(context, R.string.payment_id, "en")
                            append("\n")
                            append(paymentIdName)
                            append(" - ")
                            append(deposit.paymentId)
                        }
                    }
                }

                sendIntent.putExtra(Intent.EXTRA_TEXT, message.toString())
                startActivity(Intent.createChooser(sendIntent, "Share via"))
            }
        }

        layout_deposit_freewallet.setOnClickListener {
            val intent: Intent = Intent(Intent.ACTION_VIEW).also {
                it.data = Uri.parse(context?.getString(R.string.freewallet_url))
            }
            // startActivity throws when no app can handle the link; the exception becomes a toast
            // instead of a crash.
            try {
                context?.startActivity(intent)
            } catch (e: Exception) {
                showToast(R.string.something_went_wrong)
                Timber.e(e)
            }
        }

        // Listener for network select dropdown.
        networkSelectLayout.let {
            // The dropdown is enabled only when there are at least two networks, which matches
            // getDepositInfo sending a code only in that case.
            it.isEnabled = (RXCache.currencies[currency]?.networks?.size ?: 0) > 1
            it.setOnClickListener {
                openSelectNetworkDialog(NetworkSelectListener(this))
            }
        }
    }

    internal fun setNetwork(
        networkName: String?,
        networkCode: String?
    ) {
        // A null code means there is no selectable network, so the name is drawn in the secondary
        // colour.
        val textColor = if (networkCode == null) R.color.textAdditional_50 else R.color.textPrimary
        network.setTextColor(context?.color(textColor)?:0)
        network.text = networkName
        // Every network change fetches a new address, so this starts the loading state.
        getDepositAddress(networkCode)
    }

    internal fun onDepositAddress(deposit: DepositResponse) {
        depositInfo = deposit
        val currencyResponse = RXCache.currencies[currency]
        // When the currency requires a payment id, or is missing from the cache, the address
        // starts hidden behind "show" so the user sees the payment-id warning first.
        if (currencyResponse != null && !currencyResponse.payinPaymentId) {
            tv_deposit_address.visible()
            btn_deposit_copy_show_address.text = getString(R.string.copy)
        } else {
            tv_deposit_address.gone()
            btn_deposit_copy_show_address.text = getString(R.string.show)
        }
        tv_deposit_address.text = deposit.address
        tv_deposit_payment_id.text = deposit.paymentId
        // Re-enables the create-new button disabled at the start of a new-address request.
        btn_deposit_create_new?.isClickable = true
        showQr(deposit)
    }

    private fun showQr(deposit: DepositResponse) {
        // The QR code is drawn only when the cached currency has a full name. For example, a full
        // name "Coin", address "abc" and id "7" encode "coin:abc$paymentid=7" as a 300-pixel
        // bitmap.
        RXCache.getCurrency(currency)?.fullName?.toLowerCase()?.let {
            val address = deposit.address
            val paymentId = deposit.paymentId
            var string = "$it:$address"
            if (paymentId != null) {
                string += "\$paymentid=$paymentId"
            }
            val qrgEncoder =
                androidmads.library.qrgenearator.QRGEncoder(string, null, androidmads.library.qrgenearator.QRGContents.Type.TEXT, 300)
            val bitmap = qrgEncoder.encodeAsBitmap()
            qr_image.setImageBitmap(bitmap)
            qr_image_background.visibility = View.VISIBLE
        }
    }


    private fun openSelectNetworkDialog(resultListener: (NetworkItem) -> Unit) {
        val dialog = SelectNetworkDialog().apply {
            arguments = bundleOf(
                "KEY_REQUEST_KEY" to KEY_SELECT_NETWORK,
                "KEY_CURRENCY" to this@DepositFragment.currency
            )
        }
        // The listener is registered under the same key placed in the dialog's arguments, and
        // before show(), so the selected NetworkItem comes back to resultListener.
        setFragmentResultListener(
            requestKey = KEY_SELECT_NETWORK,
            listener = DepositFragmentResultListener(resultListener)
        )
        dialog.show(requireFragmentManager(), null)
    }
}

/**
 * Matches the "offline" argument key read in onCreateView.
 */
const val KEY_OFFLINE = "offline"
