/*
 * Lists the user's cached balances so one can be picked for a transfer, narrows the list as search
 * text changes, and opens the transfer screen for the tapped currency. The "side" and
 * "allowWithdraw" arguments are read first and later handed to that screen together with the
 * picked currency. Asking for the source currencies also loads the balances into the adapter,
 * while search results always start from a fresh, filtered balance list.
 */
package mob.exchange.tech.conn.ui.fragments.transfer.select_currency

import android.os.Bundle
import android.view.View
import android.widget.TextView

import java.util.Locale

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.data.network.rest.dto.BalanceResponse
import mob.exchange.tech.conn.data.network.rest.dto.CurrencyResponse
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.navigation.NavigationFragment
import mob.exchange.tech.conn.ui.fragments.transfer.TransferFragment
import mob.exchange.tech.conn.utils.Formatter

class SelectCurrencyTransferFragment : SelectCurrencyFragment() {
    var side: String = ""
    var allowWithdraw: Boolean = true

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Arguments are read before calling super so both fields already hold their passed values
        // during the base setup; keys that are missing keep the defaults.
        arguments?.let {
            side = it.getString("side", "")
            allowWithdraw = it.getBoolean("allowWithdraw", true)
        }
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.select_currency_title).text = getString(R.string.transfer)
    }

    override var adapter: CurrenciesAdapter = BalanceCurrenciesRecyclerAdapter(onItemClick())
    override fun onItemClick(): View.OnClickListener = View.OnClickListener {
        // The tapped row's tag holds the currency id, which is used unchanged as the transfer
        // currency.
        val currencyAOrg = it.tag.toString()
        val isUSDT = Formatter.isUSDT(currencyAOrg)
        // The transfer screen takes this picker's place and receives the currency, side, USDT flag
        // and withdraw permission.
        Navigation.replaceMyself(TransferFragment.newInstance(currencyAOrg, side, isUSDT, allowWithdraw) as NavigationFragment)
    }
    override fun getSourceCurrencies(): List<CurrencyResponse> {
        // USDT20 and USDTBSC are left out of the transfer list
        (adapter as BalanceCurrenciesRecyclerAdapter).setData(allCurrencies)
        return RXCache.getAllCurrencies()
    }

    /**
     * Recomputed from the cache on every read, so it reflects the latest balances.
     */
    private val allCurrencies: List<BalanceResponse>
        get() = RXCache.getAllBalances().filter { it.currencyId != "USDT20" && it.currencyId != "USDTBSC" }

    /**
     * Empty text restores every balance except USDT20 and USDTBSC, which the list always
     * leaves out.
     */
    override fun onTextChanged(text: String) {
        val balanceAdapter = adapter as BalanceCurrenciesRecyclerAdapter
        if (text.isEmpty()) {
            balanceAdapter.setFilteredData(allCurrencies)
            return
        }
        // Slashes are removed and the text is upper-cased, so "usdt/" becomes "USDT"; the match is
        // a case-insensitive prefix test on the id or name, so "BT" matches BTC but "TC" does not.
        val subText = text.replace("/", "").uppercase(Locale.getDefault())
        balanceAdapter
            .setFilteredData(allCurrencies
                .filter { it.currencyId.indexOf(subText, 0, true) == 0
                        || it.currencyName.uppercase(Locale.getDefault()).indexOf(subText, 0, true) == 0
                }
            )
    }
}
