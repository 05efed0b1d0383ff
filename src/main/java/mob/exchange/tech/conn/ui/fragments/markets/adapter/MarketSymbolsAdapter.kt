/*
 * Backs a RecyclerView of market symbol rows, and each row's holder gets the shared click
 * listener. setSymbols replaces the whole list. setFavorites then flips the isFavorite flag on the
 * held symbol objects and redraws only the rows whose flag actually changed.
 */
package mob.exchange.tech.conn.ui.fragments.markets.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.domain.models.MarketSymbol
import mob.exchange.tech.conn.ui.fragments.markets.adapter.clicklisteners.MarketSymbolsClickListener

/**
 * Rows of market symbols; favourites arrive as (symbol id, is favourite) pairs and mark the rows.
 */
class MarketSymbolsAdapter(
    private val clickListener: MarketSymbolsClickListener
) : RecyclerView.Adapter<MarketSymbolsViewHolder>() {

    /**
     * Holds references to the caller's MarketSymbol objects, so favourite updates change those
     * same objects.
     */
    private val symbols = ArrayList<MarketSymbol>()

    @SuppressLint("NotifyDataSetChanged")
    fun setSymbols(list: List<MarketSymbol>) {
        symbols.clear()
        symbols.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Symbols whose id is not among the pairs keep their flag. If an id appears twice, toMap keeps
     * the last pair. For example, [("A", true), ("A", false)] leaves A as not favourite.
     */
    fun setFavorites(favorites: List<Pair<String, Boolean>>) {
        val map = favorites.toMap()
        symbols.forEachIndexed { index, symbol ->
            val favorite = map[symbol.id] ?: return@forEachIndexed
            if (symbol.isFavorite != favorite) {
                symbol.isFavorite = favorite
                notifyItemChanged(index)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = MarketSymbolsViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_market_symbol, parent, false),
        clickListener
    )

    override fun onBindViewHolder(holder: MarketSymbolsViewHolder, position: Int) =
        holder.bind(symbols[position])

    override fun getItemCount() = symbols.size
}
