/*
 * Currency code paired with its preformatted balance text for one row.
 */
package mob.exchange.tech.conn.ui.fragments.converter

internal data class CurrencyItem(
    val currency: String,
    val balance: String,
)
