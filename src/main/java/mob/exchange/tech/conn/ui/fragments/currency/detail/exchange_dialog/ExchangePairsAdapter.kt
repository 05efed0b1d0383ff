/*
 * Turns a list of exchange pairs into rows showing symbol, price, BTC volume and a percent change
 * whose text color follows the change's sign. setItems replaces the whole contents with at most
 * the first four pairs and then refreshes the view.
 */
package mob.exchange.tech.conn.ui.fragments.currency.detail.exchange_dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.domain.models.ExchangePair
import mob.exchange.tech.conn.utils.extensions.color

open class ExchangePairsAdapter(context: Context) : ArrayAdapter<ExchangePair>(context, R.layout.item_exchange_pair, mutableListOf()) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position)
        var view = convertView
        // A new row is inflated only when no recycled view is passed in, so scrolling reuses
        // existing rows.
        if (view == null) {
            val inflater = LayoutInflater
                .from(parent.context)
            view = inflater.inflate(R.layout.item_exchange_pair, parent, false)
        }
        val pair = view!!.findViewById<TextView>(R.id.tvPairSymbol)
        val price = view.findViewById<TextView>(R.id.tvPrice)
        val volume = view.findViewById<TextView>(R.id.tvVolumeBtc)
        val percent = view.findViewById<TextView>(R.id.tvPercent)
        // For a null item the row keeps whatever text and color a recycled view last showed.
        if(item != null) {
            pair.text = item.pairSymbolName
            price.text = item.price
            volume.text = view.context.getString(R.string.volume_btc, item.volumeBtc)
            percent.text = item.changePercentString
            val percentValue = item.changePercentDouble
            // Exactly 0.0 gets the primary text color, 1.5 gets positive and -0.2 gets negative.
            val colorId = when {
                percentValue == 0.0 -> R.color.textPrimary
                percentValue > 0 -> R.color.positive
                else -> R.color.negative
            }
            percent.setTextColor(view.context.color(colorId))
        }
        return view
    }

    fun setItems(exchangePairs: List<ExchangePair>) {
        clear()
        // Only indices 0 to 3 pass the filter, so a list of six pairs shows its first four.
        addAll(exchangePairs.filterIndexed { index, _ ->  index <= 3 })
        notifyDataSetChanged()
    }
}
