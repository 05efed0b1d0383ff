/*
 * One account picker row: type, display title and formatted balance text.
 */
package mob.exchange.tech.conn.ui.fragments.transfer

data class AccountItem (val accountType: AccountType, val title: String, val balance: String)
