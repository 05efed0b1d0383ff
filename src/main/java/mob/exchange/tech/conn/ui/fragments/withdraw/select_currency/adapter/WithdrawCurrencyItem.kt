/*
 * Currency row item; isMain records whether the currency came from the main account list.
 */
package mob.exchange.tech.conn.ui.fragments.withdraw.select_currency.adapter

import mob.exchange.tech.conn.domain.models.WithdrawCurrency
import mob.exchange.tech.conn.ui.adapters.delagates.DelegateItem

class WithdrawCurrencyItem(
    val currency: WithdrawCurrency,
    val isMain: Boolean,
): DelegateItem()
