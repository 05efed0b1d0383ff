/*
 * Shows a list of margin pairs with at most one header row, placed before the first pair whose
 * margin balance is zero. setItems replaces the list, finds the header position and redraws
 * everything. getItemCount, getItemViewType and getItem all read headerPosition, so a header adds
 * one to the count and shifts later rows back by one. Item rows show either the balance or a
 * margin button, and a tap passes the bound pair to the listener given at construction.
 */
package mob.exchange.tech.conn.ui.fragments.margin.select_margin

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.domain.models.margin.MarginPair
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.visible

private const val TYPE_HEADER = 0
private const val TYPE_ITEM = 1

class SelectMarginAdapter(
    var onClickListener: (MarginPair) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val marginPairs: MutableList<MarginPair> = mutableListOf()
    /**
     * -1 means there is no header; otherwise it is the adapter position of the header row. For
     * example, balances [5, 0, 0] give headerPosition 1 and a count of 4, and adapter position 3
     * maps to marginPairs[2].
     */
    private var headerPosition = -1

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if (viewType == TYPE_HEADER) {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.item_margin_pair_header,
                parent,
                false
            )
            // Header rows bind no data, so an anonymous holder is enough; onBindViewHolder skips
            // it because it is not a CurrencyListViewHolder, and getItem is never asked for the
            // header position.
            holder = object : RecyclerView.ViewHolder(view) {}
        } else {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.item_margin_pair,
                parent,
                false
            )
            holder = CurrencyListViewHolder(view, onClickListener)
        }

        return holder
    }

    override fun getItemCount(): Int {
        return if (headerPosition != -1) {
            marginPairs.size + 1
        } else {
            marginPairs.size
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if(headerPosition == position) {
            TYPE_HEADER
        } else {
            TYPE_ITEM
        }
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        if (holder is CurrencyListViewHolder) {
            holder.bind(getItem(position))
        }
    }

    // Positions after the header are shifted by one
    private fun getItem(position: Int): MarginPair {
        return if (headerPosition != -1 && position > headerPosition) {
            marginPairs[position - 1]
        } else {
            marginPairs[position]
        }
    }

    fun setItems(newItems: List<MarginPair>?) {
        marginPairs.clear()
        // A null list leaves the adapter empty, and the view is told about that clearing.
        newItems?.let { marginPairs.addAll(it) }

        // The header goes before the first pair with zero margin balance
        headerPosition = marginPairs.indexOfFirst { it.marginBalance.toDouble() == 0.0 }

        // The whole list is refreshed because the header can move to any position when the items
        // change.
        notifyDataSetChanged()
    }

    class CurrencyListViewHolder(
        view: View,
        private val listener: (MarginPair) -> Unit,
        private val symbol: TextView = view.findViewById(R.id.tvPairSymbol),
        private val amount: TextView = view.findViewById(R.id.tvAmount),
        private val btnMargin: TextView = view.findViewById(R.id.btnMargin)
    ) : RecyclerView.ViewHolder(view) {
        /**
         * Holders are reused for different positions, so the click handler reads the pair stored
         * by the latest bind instead of capturing one. Before the first bind it is null, and a tap
         * does nothing.
         */
        private var itemMarginPair: MarginPair? = null

        init {
            view.setOnClickListener {
                itemMarginPair?.let(listener)
            }
        }

        fun bind(marginPair: MarginPair) {
            itemMarginPair = marginPair

            val text = marginPair.run {
                String.format(
                    "%s/%s",
                    baseCurrency,
                    Formatter.addPerpetualString(quoteCurrency, itemView.context)
                )
            }
            symbol.text = text

            // A balance above zero shows the amount with the quote currency passed through
            // removePerp; zero or below shows the margin button instead. Both views are set on
            // every bind because a recycled holder may still show the other state.
            if (marginPair.marginBalance.toDouble() > 0) {
                amount.text =
                    String.format(
                        "%s %s",
                        marginPair.marginBalance,
                        Formatter.removePerp(marginPair.quoteCurrency)
                    )
                amount.visible()
                btnMargin.gone()
            } else {
                amount.gone()
                btnMargin.visible()
            }

        }
    }

}
