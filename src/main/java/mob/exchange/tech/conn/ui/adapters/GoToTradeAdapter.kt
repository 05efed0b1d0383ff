/*
 * Fills list rows for trading symbols from SymbolDTO items, starting with an empty list. getView
 * reuses convertView or inflates itemLayoutId, falling back to go_to_trade_item. It then writes
 * the pair, the BTC volume, the price and the 24h change into four TextViews. Subclasses swap the
 * row layout by overriding itemLayoutId, so every such layout must contain the same four view ids.
 */
package mob.exchange.tech.conn.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.domain.models.SymbolDTO
import mob.exchange.tech.conn.utils.Formatter
import java.util.Locale

open class GoToTradeAdapter(
    context: Context
) : ArrayAdapter<SymbolDTO>(
    context, R.layout.go_to_trade_item, arrayListOf()
) {
    open var itemLayoutId: Int? = null

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position)
        // convertView is reused as is, whatever layout it was inflated from.
        val view =  convertView ?: LayoutInflater
            .from(parent.context)
            .inflate(itemLayoutId ?: R.layout.go_to_trade_item, parent, false)

        if (item != null) {
            view.apply {
                val textPair = findViewById<TextView>(R.id.text_pair)
                val textPercent = findViewById<TextView>(R.id.text_percent)
                val textVol = findViewById<TextView>(R.id.text_vol)
                val textVolUsd = findViewById<TextView>(R.id.text_vol_usd)

                textPair.text = Formatter.symbol(item.symbol)
                textVolUsd.text = "Vol: ${Formatter.amountMarkets(item.volume)} BTC"
                // The field named textVol shows the price.
                textVol.text = Formatter.amount(item.price)

                // An exact zero shows as plain "0%" in the primary text colour rather than
                // "+0.00%".
                if (item.change24.toDouble() == 0.0) {
                    textPercent.text = "0%"
                    textPercent.setTextColor(ContextCompat.getColor(
                        this@GoToTradeAdapter.context,
                        R.color.textPrimary
                    ))
                } else {
                    // Zero is already handled above, so this branch sees only non-zero values. For
                    // example, 0.001 is green and shows "+0.00%".
                    val color = if (item.change24 >= 0.0) R.color.positive else R.color.negative
                    // 1.234 becomes "+1.23%" and -0.5 becomes "-0.50%". Locale.US keeps the dot as
                    // the decimal separator.
                    textPercent.text = String.format(Locale.US, "%+.2f%%", item.change24)
                    textPercent.setTextColor(ContextCompat.getColor(
                        this@GoToTradeAdapter.context,
                        color
                    ))
                }
            }
        }
        return view
    }
}
