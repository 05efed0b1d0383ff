/*
 * Keeps trades newest first. Both setItems and addItems reverse the list they get, so a batch that
 * comes oldest first is shown with its newest trade at the top. addItems puts each new batch in
 * front of the rows already shown.
 */
package mob.exchange.tech.conn.ui.fragments.trades.exchange.time

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.network.sockets.dto.response.trade.Trade

class TimesAndSalesRecyclerAdapter : RecyclerView.Adapter<TimesAndSalesViewHolder>() {

    private val data = ArrayList<Trade>()

    override fun onCreateViewHolder(container: ViewGroup, viewType: Int): TimesAndSalesViewHolder {
        return TimesAndSalesViewHolder(
            LayoutInflater.from(container.context).inflate(R.layout.item_times_and_sales, container, false)
        )
    }

    override fun getItemCount() = data.size

    override fun onBindViewHolder(holder: TimesAndSalesViewHolder, position: Int) {
        // The number passed counts rows from the bottom. With 5 rows, position 0 gets 5 and
        // position 4 gets 1, so a trade keeps its number when new ones are put in front.
        holder.bind(data[position], data.size - position)
    }

    fun setItems(data: List<Trade>) {
        this.data.clear()
        this.data.addAll(data.reversed())
        notifyDataSetChanged()
    }

    fun addItems(data: List<Trade>) {
        this.data.addAll(0, data.reversed())
        // Only the inserted range is signalled, so rows already shown are not bound again.
        notifyItemRangeInserted(0, data.size)
    }

}
