package mob.exchange.tech.conn.ui.dialogs

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import mob.exchange.tech.conn.R

/**
 * Shows one row per network; a tap passes that row's item to onClickListener.
 */
internal class NetworkAdapter(
    private val currencies: List<NetworkItem>,
    private val onClickListener: (NetworkItem) -> Unit
) : RecyclerView.Adapter<NetworkAdapter.ViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        // Inflate the custom layout
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.transfer_account_item, viewGroup, false)
        // Return a new holder instance
        return ViewHolder(view)
    }

    // Involves populating data into the item through holder
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // Get the data model based on position
        val currency = currencies[position]
        // Network names are shown as given, overriding any all-caps styling on the shared row
        // layout.
        viewHolder.title.isAllCaps = false
        viewHolder.title.text = currency.network
        // A listener is set on every bind, so a recycled row always reports its current item, not
        // the item it showed before.
        viewHolder.itemView.setOnClickListener {
            onClickListener(currency)
        }
    }

    // Returns the total count of items in the list
    override fun getItemCount(): Int {
        return currencies.size
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: AppCompatTextView = view.findViewById(R.id.title)
    }
}
