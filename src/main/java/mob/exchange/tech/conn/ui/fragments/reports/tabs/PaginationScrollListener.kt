/*
 * Calls loadMoreItems from every scroll event that leaves the adapter's last item visible;
 * subclasses decide how to load.
 */
package mob.exchange.tech.conn.ui.fragments.reports.tabs

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

abstract class PaginationScrollListener(var layoutManager: LinearLayoutManager) :
    RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        checkListEnd()
    }

    abstract fun loadMoreItems()

    fun checkListEnd(){
        // With 20 items, this holds only when index 19 is visible; with no items, -1 plus one
        // equals zero, so an empty list also triggers.
        if (layoutManager.findLastVisibleItemPosition() + 1 == layoutManager.itemCount) {
            loadMoreItems()
        }
    }
}
