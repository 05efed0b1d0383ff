/*
 * Hint row item; the flag picks which hint text is shown.
 */
package mob.exchange.tech.conn.ui.fragments.withdraw.select_currency.adapter

import mob.exchange.tech.conn.ui.adapters.delagates.DelegateItem

class WithdrawTradingHint(val isShowDerivatives: Boolean): DelegateItem()
