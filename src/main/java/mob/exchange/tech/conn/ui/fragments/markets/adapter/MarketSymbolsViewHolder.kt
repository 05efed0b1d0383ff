/*
 * Fills one market row from a MarketSymbol: name, volume, prices, 24-hour change, favorite tint,
 * tab base currency and leverage. bind keeps the symbol in a field, and the click listeners set
 * once in init read that field, so taps always report the symbol that was bound last. Each
 * optional view is set in both branches because the holder is reused for different symbols.
 */
package mob.exchange.tech.conn.ui.fragments.markets.adapter

import android.annotation.SuppressLint
import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.domain.common.defaultSecondaryCurrency
import mob.exchange.tech.conn.domain.models.MarketSymbol
import mob.exchange.tech.conn.ui.fragments.markets.adapter.clicklisteners.MarketSymbolsClickListener
import mob.exchange.tech.conn.utils.Utils
import mob.exchange.tech.conn.utils.extensions.color
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.visible

/**
 * The views are looked up once, as default constructor arguments, rather than on every bind.
 */
class MarketSymbolsViewHolder(
    view: View,
    private val clickListener: MarketSymbolsClickListener,
    private val btnFavorite: ImageButton = view.findViewById(R.id.btn_add_to_favorite),
    private val symbol: TextView = view.findViewById(R.id.markets_curr),
    private val tabBaseCurrency: TextView = view.findViewById(R.id.tvTabBaseCurrency),
    private val volume: TextView = view.findViewById(R.id.markets_volume),
    private val lastPrice: TextView = view.findViewById(R.id.markets_last_price),
    private val lastPriceUsd: TextView = view.findViewById(R.id.markets_last_price_usd),
    private val change24: TextView = view.findViewById(R.id.markets_change),
    private val leverage: TextView = view.findViewById(R.id.tvLeverage)
) : RecyclerView.ViewHolder(view) {

    /**
     * Placeholder until the first bind; a tap before then reports this empty instance.
     */
    private var marketSymbol = MarketSymbol()

    init {
        initClickListener()
    }

    @SuppressLint("SetTextI18n")
    fun bind(marketSymbol: MarketSymbol) {
        this.marketSymbol = marketSymbol

        symbol.text = marketSymbol.symbol
        volume.text = itemView.context.getString(R.string.volume_btc, marketSymbol.volume)
        lastPrice.text = marketSymbol.price
        lastPriceUsd.text = marketSymbol.priceUsd + " " + defaultSecondaryCurrency

        // Changes of at most 0.01 in size count as flat and get the muted color: 0.005 and -0.01
        // are muted, 0.02 is positive and -0.5 negative.
        if (abs(marketSymbol.change24) <= 0.01) {
            change24.text = Utils.formatChange(marketSymbol.change24)
            change24.setTextColor(itemView.context.color(R.color.textPrimary_50))
        } else {
            change24.text = Utils.formatChange(marketSymbol.change24)
            val textColor =
                if (marketSymbol.change24 >= 0) R.color.positive else R.color.negative
            change24.setTextColor(itemView.context.color(textColor))
        }

        //favorite
        val colorRes = if (marketSymbol.isFavorite) R.color.primary else R.color.textAdditional_50
        // SRC_IN tints the icon with the chosen color: highlighted for favorites, muted otherwise.
        btnFavorite.setColorFilter(itemView.context.color(colorRes), PorterDuff.Mode.SRC_IN)

        // Cleared explicitly so a recycled row doesn't keep the previous symbol's currency.
        if (marketSymbol.tabBaseCurrency.isNotEmpty()) {
            tabBaseCurrency.text = marketSymbol.tabBaseCurrency
        } else {
            tabBaseCurrency.text = ""
        }

        // A leverage of 10 shows as "×10"; without one the label is hidden, which also hides a
        // value left over from a recycled row.
        if (marketSymbol.maxInitialLeverage != null) {
            leverage.text = String.format("×%s", marketSymbol.maxInitialLeverage)
            leverage.visible()
        } else {
            leverage.gone()
        }
    }


    /**
     * The lambdas read marketSymbol when tapped, not when registered, so rebinding needs no new
     * listeners.
     */
    private fun initClickListener() {
        itemView.setOnClickListener {
            clickListener.onSymbolClicked(marketSymbol)
        }
        btnFavorite.setOnClickListener {
            clickListener.onFavoriteClicked(marketSymbol)
        }
    }
}
