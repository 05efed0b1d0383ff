/*
 * Section header row; a null description makes the view holder hide its description view.
 */
package mob.exchange.tech.conn.ui.fragments.withdraw.select_currency.adapter

import mob.exchange.tech.conn.ui.adapters.delagates.DelegateItem

class WithdrawHeader (
    val header: String,
    val descriptions: String?,
): DelegateItem()
