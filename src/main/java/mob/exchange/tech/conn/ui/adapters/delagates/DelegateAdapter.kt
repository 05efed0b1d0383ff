/*
 * Shows mixed rows by passing each item to the Delegate registered for its class. addDelegate
 * registers delegates, update replaces the list and stamps view types, then RecyclerView asks for
 * types, holders and binds. Register a delegate before showing items of its class.
 */
package mob.exchange.tech.conn.ui.adapters.delagates

import android.view.ViewGroup
import androidx.collection.SparseArrayCompat
import androidx.recyclerview.widget.RecyclerView

class DelegateAdapter : RecyclerView.Adapter<DelegateViewHolder<out DelegateItem>>() {
    private val delegates = SparseArrayCompat<Delegate<*>>()
    private var items: ArrayList<out DelegateItem> = ArrayList()

    fun addDelegate(delegate: Delegate<out DelegateItem>) {
        // A second delegate for the same item class replaces the first, since both hash to one
        // key.
        delegates.put(delegate.viewType, delegate)
    }

    fun update(items: ArrayList<out DelegateItem>){
        // Copies the list, so later changes to the caller's list don't reach the adapter.
        this.items = ArrayList<DelegateItem>(items).apply {
            forEach {
                it.initViewType(it::class.java.name)
            }
        }
        this@DelegateAdapter.notifyDataSetChanged()
    }

    /**
     * An item class with no registered delegate fails here.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int) : DelegateViewHolder<out DelegateItem>
        = delegates[viewType]?.onCreateViewHolder(viewGroup) ?: throw IllegalArgumentException("delegate with viewType: $viewType doesn't exist")

    override fun getItemCount() = items.count()

    override fun getItemViewType(position: Int) = items[position].viewType

    override fun onBindViewHolder(viewHolder: DelegateViewHolder<out DelegateItem>, position: Int) {
        viewHolder.bind(items[position])
    }

}
