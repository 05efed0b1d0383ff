/*
 * Bottom sheet that lists the networks of one currency and returns the one the user taps. The
 * currency code and a request key come from the arguments. The currency is looked up in RXCache,
 * and its networks are mapped to NetworkItem rows shown through NetworkAdapter. A tap sends the
 * item back through the Fragment Result API, then closes the sheet.
 */
package mob.exchange.tech.conn.ui.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.cache.RXCache

class SelectNetworkDialog : BottomSheetDialogFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = layoutInflater.inflate(R.layout.transfer_account_select_dialog, null)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Without an argument the lookup uses an empty code. A null currency or network list gives
        // an empty list, and a null name or code becomes an empty string.
        val currency = RXCache.getCurrency(arguments?.getString(KEY_CURRENCY) ?: "")
        val currencyList = currency?.networks?.map {
            NetworkItem(it.networkName ?: "", it.code ?: "")
        } ?: listOf()
        requireView().findViewById<RecyclerView>(R.id.accountList).layoutManager =
            LinearLayoutManager(requireContext())
        // The caller must listen on the same request key it passed in. The result bundle holds the
        // Parcelable NetworkItem under KEY_SELECTED_NETWORK.
        val onSelected: (NetworkItem) -> Unit = {
            setFragmentResult(arguments?.getString(KEY_REQUEST_KEY) ?: "", bundleOf(
                KEY_SELECTED_NETWORK to it
            ))
            dismiss()
        }
        requireView().findViewById<RecyclerView>(R.id.accountList).adapter =
            NetworkAdapter(currencyList, onSelected)
    }

    companion object {
        /**
         * KEY_REQUEST_KEY and KEY_CURRENCY are argument keys set by the caller.
         * KEY_SELECTED_NETWORK names the entry in the result bundle.
         */
        const val KEY_REQUEST_KEY = "KEY_REQUEST_KEY"
        const val KEY_SELECTED_NETWORK = "KEY_SELECTED_NETWORK"
        const val KEY_CURRENCY = "KEY_CURRENCY"
    }
}
