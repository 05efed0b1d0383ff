/*
 * Shows a withdraw screen for one currency with its name and available balance, a back button, a
 * button that switches to the account flow, and a system-monitoring link. The currency id is read
 * from the arguments before the labels are filled and the listeners are attached, because both
 * steps use it. The link is hidden when its URL string is empty.
 */
package mob.exchange.tech.conn.ui.fragments.withdraw

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.navigation.flow.FlowTag
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.account.AccountFragment
import mob.exchange.tech.conn.utils.Formatter

class OfflineWithdrawFragment : BaseFragmentNavigation() {
    private var currencyId = ""
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_offline_withdraw, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        arguments?.also {
            // Falls back to "BTC" when the key is absent, and keeps "" when there are no arguments
            // at all.
            currencyId = it.getString("currency", "BTC")
        }
        setInitValues()
        initListeners()
    }

    private fun setInitValues() {
        // An unknown currency gives an empty name; a missing balance passes null to
        // Formatter.amount.
        val currencyName = RXCache.getCurrency(currencyId)?.shortName ?: ""
        requireView().findViewById<TextView>(R.id.textViewMarkets).text = "${getString(R.string.withdraw)} $currencyName"
        requireView().findViewById<TextView>(R.id.tv_withdraw_available).text =
            "${Formatter.amount(RXCache.getBalance(currencyId)?.available)} $currencyName ${getString(R.string.available)}"
    }

    private fun initListeners() {
        requireView().findViewById<ImageButton>(R.id.btn_back).setOnClickListener {
            // Goes back through the activity's back press and not through Navigation.
            this.activity?.onBackPressed()
        }
        requireView().findViewById<Button>(R.id.btn_withdraw_to_account).setOnClickListener {
            // Switches the active flow to ACCOUNT with a new AccountFragment.
            Navigation.setActiveFlow(FlowTag.ACCOUNT, AccountFragment())
        }

        val tickerIssueURL = context?.getString(R.string.url_system_monitoring_generated)
        // context?.getString gives null only when the fragment has no context; in that case the
        // visibility is left unchanged.
        if (tickerIssueURL != null)
            requireView().findViewById<TextView>(R.id.tv_system_monitor_2).visibility =
                if (tickerIssueURL.isEmpty()) View.GONE else View.VISIBLE

        requireView().findViewById<TextView>(R.id.tv_system_monitor_2).apply {
            setOnClickListener {
                // The URL was captured when the listener was set up, so a later change to the
                // string is not seen here.
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(tickerIssueURL)
                }
                this@OfflineWithdrawFragment.context?.startActivity(intent)
            }
        }
    }
}
