/*
 * Base holder that keeps the bound item and passes it to a typed onBind. An item of the wrong type
 * leaves item null instead of crashing.
 */
package mob.exchange.tech.conn.ui.adapters.delagates

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class DelegateViewHolder <T : DelegateItem>(view: View)
    : RecyclerView.ViewHolder(view) {

    @JvmName("getItemFn") fun getItem(): T? = item
    var item: T? = null
    fun bind(item: DelegateItem) {
        try {
            // The cast is unchecked, so a wrong type only throws once the subclass's onBind
            // receives it.
            this.item = item as T
            onBind(item)
        } catch (e: ClassCastException) {
            this.item = null;
            Throwable("invalid type of item in bind method", e)
            e.printStackTrace()
        }

    }

    protected abstract fun onBind(item: T);
}
