/*
 * Argument keys that newInstance writes and onViewCreated reads for the currency name and code.
 */
package mob.exchange.tech.conn.ui.fragments.withdraw

const val CURRENCY_NAME_KEY = "currency_name"
const val CURRENCY_CODE_KEY = "currency_code"
