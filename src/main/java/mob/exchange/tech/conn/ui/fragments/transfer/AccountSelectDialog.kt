/*
 * Shows a bottom sheet listing the accounts the caller passes as AccountType names, each with its
 * balance in the given currency. Rows are built from the arguments in onViewCreated and handed to
 * AccountsAdapter. A tap sends the chosen type's name as a fragment result under the caller's
 * request key and closes the sheet. The caller must put the arguments under the companion keys and
 * listen for that request key.
 */
package mob.exchange.tech.conn.ui.fragments.transfer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.android.synthetic.main.transfer_account_select_dialog.*
import mob.exchange.tech.conn.R

class AccountSelectDialog : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
         return layoutInflater.inflate(R.layout.transfer_account_select_dialog, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val currency = arguments?.getString(KEY_CURRENCY)
        val accountNames = arguments?.getStringArray(KEY_ACCOUNTS)
        // Without an accounts array the list gets no adapter and stays empty.
        accountNames?.let {
            // valueOf throws if a name does not exactly match a constant.
            val accountTypes = it.map { AccountType.valueOf(it) }
            val accounts = accountTypes.map { accountType ->
                AccountItem(
                    accountType,
                    getString(accountType.title),
                    "${accountType.getBalance(currency)} $currency"
                )
            }

            accountList.layoutManager = LinearLayoutManager(requireContext())
            accountList.adapter = AccountsAdapter(accounts) {
                val requestKey = arguments?.getString(KEY_REQUEST_KEY) ?: ""
                // Sending the name lets the listener rebuild the type with AccountType.valueOf.
                setFragmentResult(requestKey, bundleOf(KEY_ACCOUNT_TYPE to it.name))
                dismiss()
            }
        }
    }

    companion object {
        const val KEY_ACCOUNTS = "KEY_ACCOUNTS"
        const val KEY_ACCOUNT_TYPE = "KEY_ACCOUNT_TYPE"
        const val KEY_REQUEST_KEY = "KEY_REQUEST_KEY"
        const val KEY_CURRENCY = "KEY_CURRENCY"

    }
}
