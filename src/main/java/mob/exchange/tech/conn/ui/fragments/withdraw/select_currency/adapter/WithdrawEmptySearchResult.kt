package mob.exchange.tech.conn.ui.fragments.withdraw.select_currency.adapter

import mob.exchange.tech.conn.ui.adapters.delagates.DelegateItem

/**
 * "Nothing found" row; the text is rewritten with the current search before it is shown.
 */
class WithdrawEmptySearchResult(var text: String) : DelegateItem()
