/*
 * Binds each CurrencyTransactionHistory in data to one item_history row: currency name, formatted
 * amount and date, a status text, and the address and hash, which are hidden when null or empty.
 * Every row shares the single onItemClick listener. Hash taps go to onHashClick with the item's
 * currencyId and hash. The adapter never reports changes to data itself, so the owner must call a
 * notify method after editing it.
 */
package mob.exchange.tech.conn.ui.fragments.history

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.domain.models.CurrencyTransactionHistory
import mob.exchange.tech.conn.domain.models.TransactionStatus
import mob.exchange.tech.conn.utils.Formatter

/**
 * Rows of the payment history tabs. The owner fills [data]; a tap on a hash hands the currency
 * code and the hash to [onHashClick].
 */
class HistoryRecyclerAdapter(private val onItemClick: View.OnClickListener) :
    RecyclerView.Adapter<HistoryRecyclerAdapter.ViewHolder>() {

    /**
     * This list is filled directly by the owner, and the adapter does not observe it.
     */
    val data = ArrayList<CurrencyTransactionHistory>()
    /**
     * While this is null, tapping a hash does nothing.
     */
    var onHashClick: ((String, String) -> Unit)? = null

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val currency: TextView = view.findViewById(R.id.tvCurrency)
        val amount: TextView = view.findViewById(R.id.tvAmount)
        val time: TextView = view.findViewById(R.id.tvTime)
        val status: TextView = view.findViewById(R.id.tvStatus)
        val address: TextView = view.findViewById(R.id.tvAddress)
        val hash: TextView = view.findViewById(R.id.tvHash)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_history, parent, false))

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = data[position]
        holder.currency.text = item.currencyName
        holder.amount.text = Formatter.amount(item.amount)
        holder.time.text = Formatter.standardDateFormat(item.createdAt)
        // Only SUCCESS, FAILED and PENDING get their own text; any other status shows the unknown
        // string.
        holder.status.setText(
            when (item.status) {
                TransactionStatus.SUCCESS -> R.string.confirmed
                TransactionStatus.FAILED -> R.string.failed
                TransactionStatus.PENDING -> R.string.unconfirmed
                else -> R.string.unknown
            }
        )
        holder.address.text = item.address.orEmpty()
        // Hiding the view on a null or empty address keeps an empty line out of the row.
        holder.address.visibility = if (item.address.isNullOrEmpty()) View.GONE else View.VISIBLE
        val hash = item.hash
        holder.hash.text = hash.orEmpty()
        holder.hash.visibility = if (hash.isNullOrEmpty()) View.GONE else View.VISIBLE
        // The listener is set even when the hash is hidden; with a null hash it makes no call.
        holder.hash.setOnClickListener { if (hash != null) onHashClick?.invoke(item.currencyId, hash) }
        // All rows share this one listener, which receives the tapped row's root view.
        holder.itemView.setOnClickListener(onItemClick)
    }
}
