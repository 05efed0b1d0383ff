/*
 * Feeds a RecyclerView with margin positions, creating one PositionViewHolder per row from
 * item_position and binding the position at each index. The three click callbacks given to the
 * adapter are passed unchanged to every holder it creates. setItems replaces the adapter's own
 * list and triggers a full redraw.
 */
package mob.exchange.tech.conn.ui.fragments.reports.tabs.position

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.domain.models.margin.MarginPositionFull

class PositionsAdapter(
    private var onMarginClickListener: (MarginPositionFull) -> Unit,
    private var onCloseClickListener: (MarginPositionFull) -> Unit,
    private var onChangeLeverageClickListener: (MarginPositionFull) -> Unit
) : RecyclerView.Adapter<PositionViewHolder>() {

    /**
     * The adapter's own copy; setItems copies elements into it, so later changes to the caller's
     * list do not reach the adapter.
     */
    private val marginPositions = mutableListOf<MarginPositionFull>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PositionViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_position, parent, false)
        return PositionViewHolder(
            view,
            onMarginClickListener,
            onCloseClickListener,
            onChangeLeverageClickListener
        )
    }

    override fun getItemCount(): Int = marginPositions.size

    override fun onBindViewHolder(holder: PositionViewHolder, position: Int) {
        holder.bind(marginPositions[position])
    }

    fun setItems(newItems: List<MarginPositionFull>) {
        // When the list is equal to the current one, the clear, copy and full refresh are all
        // skipped.
        if (marginPositions != newItems) {
            marginPositions.clear()
            marginPositions.addAll(newItems)
            // Rebinds every visible row, since no per-item change information is computed.
            notifyDataSetChanged()
        }
    }
}
