/*
 * Callback for a tapped currency row, with one method for each account a row can belong to.
 */
package mob.exchange.tech.conn.ui.fragments.withdraw.select_currency.adapter

import mob.exchange.tech.conn.domain.models.WithdrawCurrency

interface WithdrawClickListener{
    fun onMainIsClicked(currency: WithdrawCurrency)
    fun onTradingIsClicked(currency: WithdrawCurrency)
}
