/*
 * RecyclerView adapter that shows one row per currency with its available, trading and order
 * balances. Margin and derivatives lines appear only when those values are non-null. setItems
 * replaces the whole list and redraws every row. Row clicks go to onClickListener, with the row's
 * tag set to the currency id. Clicks on the convert label pass that row's item to
 * onConvertClickListener.
 */
package mob.exchange.tech.conn.ui.fragments.account

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.item_balance.view.*
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.domain.models.CurrencyWithBalances
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.visible

class BalanceRecyclerAdapter(
    var onClickListener: View.OnClickListener,
    var onConvertClickListener: (CurrencyWithBalances) -> Unit
) : RecyclerView.Adapter<BalanceRecyclerAdapter.ViewHolder>() {

    /**
     * setItems clears and refills this list, so later changes to the caller's list are not shown.
     */
    private val curenciesWithBalances: MutableList<CurrencyWithBalances> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_balance, parent, false)
        return ViewHolder(view)
    }

    fun setItems(newItems: List<CurrencyWithBalances>) {
        curenciesWithBalances.clear()
        curenciesWithBalances.addAll(newItems)
        // Redraws every row; no per-item diff is done.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return curenciesWithBalances.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        with(holder.itemView) {
            val balances = curenciesWithBalances[position]
            balance_currency.text = balances.currencyName
            balance_full_name.text = balances.currencyFullName
            balance_avialable.text = balances.mainBalance
            balance_trading.text = balances.spotBalance
            balance_orders.text = balances.ordersBalance
            // Conversion symbols are joined with commas into the format string, so [USDT, ETH]
            // gives "USDT, ETH". With no symbols the label is hidden.
            balance_convert_title.text =
                context.getString(R.string.convert_to_format).format(balances.conversionSymbols.joinToString(", "))
            balance_convert_title.visibility =
                if (balances.conversionSymbols.isEmpty()) View.GONE else View.VISIBLE
            // Views are recycled, so each optional line is shown or hidden on every bind, not only
            // when a value is present.
            if (balances.marginBalance != null) {
                tvMarginBalance.visible()
                tvMargin.visible()
                tvMarginBalance.text = balances.marginBalance
            } else {
                tvMarginBalance.gone()
                tvMargin.gone()
            }

            if (balances.derivativesBalance != null) {
                balance_derivatives.visible()
                textViewDerivatives.visible()
                balance_derivatives.text = balances.derivativesBalance
            } else {
                balance_derivatives.gone()
                textViewDerivatives.gone()
            }
            // The tag carries the currency id that the fragment's row click handler reads.
            tag = balances.id
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            // Listeners are attached once per holder. The convert click looks up the item at the
            // holder's current position and does nothing when that position maps to no item, for
            // example NO_POSITION.
            itemView.setOnClickListener(onClickListener)
            itemView.balance_convert_title.setOnClickListener {
                onConvertClickListener(
                    curenciesWithBalances.getOrNull(adapterPosition) ?: return@setOnClickListener
                )
            }
        }
    }
}
