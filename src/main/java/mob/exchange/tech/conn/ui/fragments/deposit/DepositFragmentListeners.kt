package mob.exchange.tech.conn.ui.fragments.deposit

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.style.ClickableSpan
import android.view.View
import mob.exchange.tech.conn.data.network.rest.dto.DepositResponse
import mob.exchange.tech.conn.data.network.sockets.datasource.NetworkBroadcast
import mob.exchange.tech.conn.ui.dialogs.NetworkItem
import mob.exchange.tech.conn.ui.dialogs.SelectNetworkDialog
import mob.exchange.tech.conn.utils.ErrorWrapper

/** Opens [link] in a browser when the span is tapped. */
class DepositFragmentClickableSpan(private val link: String, private val fragment: DepositFragment) : ClickableSpan() {
    override fun onClick(widget: View) {
        fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }
}

/** The address request completes after onNext has shown the address; nothing is left to do. */
class DepositAddressComplete : () -> Unit {
    override fun invoke() = Unit
}

/**
 * Nothing is left to do when the request completes; NewDepositAddressNext has already shown the
 * address.
 */
class NewDepositAddressComplete : () -> Unit {
    override fun invoke() = Unit
}

/** Shows the freshly created address. */
class NewDepositAddressNext(private val fragment: DepositFragment) : (DepositResponse) -> Unit {
    override fun invoke(deposit: DepositResponse) {
        fragment.hideLoading()
        fragment.onDepositAddress(deposit)
    }
}

/** Same handling as a failed address request: hide the progress and, when online, show the error. */
class NewDepositAddressError(private val fragment: DepositFragment) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        fragment.hideLoading()
        // isConnected is nullable; an unknown state counts as offline, so the error is only shown
        // when the device is known to be connected.
        if (NetworkBroadcast.isConnected() == true) {
            // with(ErrorWrapper) puts ErrorWrapper's members in scope for the onDepositError call.
            with(ErrorWrapper) { fragment.onDepositError(error) }
        }
    }
}

/** Applies the network picked in the select dialog. */
class NetworkSelectListener(private val fragment: DepositFragment) : (NetworkItem) -> Unit {
    override fun invoke(item: NetworkItem) {
        fragment.setNetwork(networkName = item.network, networkCode = item.networkCode)
        fragment.updateWarningAndDestinationTag(item.networkCode)
        fragment.updateContractInformation(item.networkCode)
    }
}

/** Hands the NetworkItem of the select dialog's result to [listener]. */
class DepositFragmentResultListener(private val listener: (NetworkItem) -> Unit) : (String, Bundle) -> Unit {
    override fun invoke(requestKey: String, result: Bundle) {
        // A result without a NetworkItem under KEY_SELECTED_NETWORK is ignored, and the listener
        // is not called.
        result.getParcelable<NetworkItem>(SelectNetworkDialog.KEY_SELECTED_NETWORK)?.let(listener)
    }
}
