/*
 * Describes one row kind for DelegateAdapter: a subclass supplies a layout resource and wraps the
 * inflated view in a typed holder, and the adapter files it under viewType.
 */
package mob.exchange.tech.conn.ui.adapters.delagates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes

abstract class Delegate<T : DelegateItem>(itemClazz: Class<T>) {

    @get:LayoutRes
    abstract val layout : Int
    abstract fun onCreateViewHolder(view : View) : DelegateViewHolder<T>

    /**
     * Inflates without attaching to the parent, because RecyclerView adds the view itself.
     */
    fun onCreateViewHolder(parent: ViewGroup): DelegateViewHolder<T> {
        return onCreateViewHolder(
            LayoutInflater.from(
                parent.context
            ).inflate(
                layout,
                parent,
                false
            )
        )
    }

    // Matches the view type that DelegateItem derives from its class name
    var viewType: Int = itemClazz.name.hashCode()
}
