/*
 * Lists the currencies the user can withdraw, in two groups built from the cached main balances
 * and spot balances; only positive available amounts are kept. A search field filters the adapter.
 * Picking a main balance opens the disabled, regular or offline withdraw screen, depending on the
 * block list and the currency's payout flag. Picking a trading balance opens the transfer screen
 * toward main, and both choices replace this screen on top of the stack.
 */
package mob.exchange.tech.conn.ui.fragments.withdraw.select_currency

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.core.os.bundleOf
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.data.network.rest.dto.BalanceResponse
import mob.exchange.tech.conn.domain.common.getBlockedWithdrawCurrencies
import mob.exchange.tech.conn.domain.models.WithdrawCurrency
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.transfer.TransferFragment
import mob.exchange.tech.conn.ui.fragments.withdraw.DisabledWithdrawFragment
import mob.exchange.tech.conn.ui.fragments.withdraw.OfflineWithdrawFragment
import mob.exchange.tech.conn.ui.fragments.withdraw.WithdrawFragment
import mob.exchange.tech.conn.ui.fragments.withdraw.select_currency.adapter.SelectWithdrawCurrenciesAdapter
import mob.exchange.tech.conn.ui.fragments.withdraw.select_currency.adapter.WithdrawClickListener
import mob.exchange.tech.conn.utils.Formatter

/**
 * Picks the currency to withdraw: main account balances withdraw directly, trading balances first
 * go to the transfer screen (trading to main).
 */
class SelectCurrencyWithdrawFragment : BaseFragmentNavigation(R.layout.fragment_select_currency_withdraw), WithdrawClickListener {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val adapter = SelectWithdrawCurrenciesAdapter(requireContext(), false, this)
        view.findViewById<RecyclerView>(R.id.rvWithdrawCurrencies)!!.apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter.getAdapter()
        }
        // The list is filled once here from the cache snapshot.
        adapter.setItems(RXCache.balances.values.toWithdrawCurrencies(), RXCache.spotBalances.values.toWithdrawCurrencies())
        view.findViewById<EditText>(R.id.etWithdrawSearch)!!.doAfterTextChanged { adapter.setFilter(it?.toString().orEmpty()) }
        view.findViewById<View>(R.id.btnWithdrawBack)!!.setOnClickListener { Navigation.goBack() }
    }

    override fun onMainIsClicked(currency: WithdrawCurrency) {
        val fragment = when {
            // The block list is matched against the lowercased id, and blocking wins over the
            // payout flag.
            getBlockedWithdrawCurrencies().contains(currency.id.lowercase()) -> DisabledWithdrawFragment()
            // A currency missing from the cache, or with payout off, goes to the offline screen.
            RXCache.currencies[currency.id]?.payoutEnabled == true -> WithdrawFragment()
            else -> OfflineWithdrawFragment()
        }
        fragment.arguments = bundleOf("currency" to currency.id)
        // Cleared whichever of the three screens opens.
        WithdrawFragment.clearQrAddress()
        Navigation.replaceTop(fragment)
    }

    override fun onTradingIsClicked(currency: WithdrawCurrency) {
        // The target account is "main", and the third argument is Formatter.isUSDT for this id.
        Navigation.replaceTop(TransferFragment.newInstance(currency.id, "main", Formatter.isUSDT(currency.id)))
    }

    /** Balances with something available, as picker rows. */
    private fun Collection<BalanceResponse>.toWithdrawCurrencies() = filter { (it.available?.toBigDecimalOrNull()?.signum() ?: 0) > 0 }
        .map { balance ->
            if (balance.currencyName.isEmpty()) balance.mapCurrency()
            // Balances with an empty name are first completed by mapCurrency. The full name falls
            // back to empty when the currency is not cached, and the amount stays the raw
            // available string. For example, "0.5" passes the filter, while "0", a null value or
            // "abc" (signum 0 by fallback) is dropped.
            WithdrawCurrency(balance.currencyId, balance.currencyName, RXCache.currencies[balance.currencyId]?.fullName.orEmpty(), balance.available.orEmpty())
        }
}
