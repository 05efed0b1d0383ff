/*
 * Shows a fixed list of AccountItem rows and reports the AccountType of a tapped row through the
 * callback given at construction.
 */
package mob.exchange.tech.conn.ui.fragments.transfer

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import mob.exchange.tech.conn.R

class AccountsAdapter(private val accounts: List<AccountItem>, private val onClickListener: (AccountType) -> Unit) :
    RecyclerView.Adapter<AccountsAdapter.ViewHolder>() {

    /**
     * Looks up the title and balance views once per row view, so binding only sets text.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: AppCompatTextView = view.findViewById(R.id.title)
        val balance: AppCompatTextView = view.findViewById(R.id.balance)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.transfer_account_item, viewGroup, false))

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) = with(accounts[position]) {
        viewHolder.title.text = title
        viewHolder.balance.text = balance
        // The listener is set again on each bind, so a recycled view reports the row it now shows.
        viewHolder.itemView.setOnClickListener { onClickListener(accountType) }
    }

    override fun getItemCount() = accounts.size
}
