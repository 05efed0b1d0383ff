/*
 * Shows a fixed list of currency items as transfer_account_item rows, each with the currency and
 * its balance text. Tapping a row hands that row's currency string to the callback given at
 * construction, and the caller decides what happens next.
 */
package mob.exchange.tech.conn.ui.fragments.converter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import mob.exchange.tech.conn.R

internal class CurrenciesAdapter(
    private val currencies: List<CurrencyItem>,
    private val onClickListener: (String) -> Unit,
) : RecyclerView.Adapter<CurrenciesAdapter.ViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.transfer_account_item, viewGroup, false)
        )
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val currency = currencies[position]
        viewHolder.title.text = currency.currency
        viewHolder.balance.text = currency.balance
        // The listener is attached again on every bind, so a recycled row reports the currency at
        // its current position rather than an earlier one.
        viewHolder.itemView.setOnClickListener {
            onClickListener(currency.currency)
        }
    }

    override fun getItemCount(): Int {
        return currencies.size
    }

    /**
     * Both text views are looked up once per holder, so binding does not search the view tree
     * again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: AppCompatTextView = view.findViewById(R.id.title)
        val balance: AppCompatTextView = view.findViewById(R.id.balance)
    }

}
