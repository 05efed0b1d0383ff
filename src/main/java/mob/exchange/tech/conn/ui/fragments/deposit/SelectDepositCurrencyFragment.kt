/*
 * Reacts to a currency picked from the inherited list by replacing itself with a DepositFragment
 * that gets the currency id and an inverted pay-in flag as arguments.
 */
package mob.exchange.tech.conn.ui.fragments.deposit

import android.os.Bundle

import mob.exchange.tech.conn.data.network.rest.dto.CurrencyResponse
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.currency.select_currency.CurrencyListFragment

class SelectDepositCurrencyFragment : CurrencyListFragment() {

	/**
	 * Click callback for a currency list item
	 */
	override fun onItemClick(currency: CurrencyResponse) {
		Navigation.replaceMyself(DepositFragment().apply {
			arguments = Bundle().apply {
				putString("currency", currency.id)
				// Inverted on purpose: a currency with payinEnabled true stores false under
				// KEY_OFFLINE.
				putBoolean(KEY_OFFLINE, currency.payinEnabled.not())
			}
		})
	}

}
