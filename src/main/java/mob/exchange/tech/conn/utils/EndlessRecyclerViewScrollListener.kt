package mob.exchange.tech.conn.utils

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Calls onLoadMore once the list is scrolled to within VISIBLE_THRESHOLD items of its end, then
 * waits until the item count grows before asking again. The list's own LinearLayoutManager is
 * measured when it has one, otherwise the given one.
 */
abstract class EndlessRecyclerViewScrollListener(
    private val layoutManager: LinearLayoutManager
) : RecyclerView.OnScrollListener() {

    private var currentPage = 0
    private var previousTotalItemCount = 0
    /**
     * Starts as loading, so nothing is requested until the first items arrive.
     */
    private var loading = true

    abstract fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView)

    override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
        val manager = view.layoutManager as? LinearLayoutManager ?: layoutManager
        val totalItemCount = manager.itemCount
        val lastVisibleItemPosition = manager.findLastVisibleItemPosition()

        // The list shrank (e.g. it was cleared), so paging starts over.
        if (totalItemCount < previousTotalItemCount) {
            currentPage = 0
            previousTotalItemCount = totalItemCount
            // An empty list waits for items before any load.
            if (totalItemCount == 0) loading = true
        }
        // Growth of the list marks the pending load as done.
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false
            previousTotalItemCount = totalItemCount
        }
        // With 20 items, a last visible position of 15 gives 15+5 > 20, false. At 16, 21 > 20 and
        // a load is requested.
        if (!loading && lastVisibleItemPosition + VISIBLE_THRESHOLD > totalItemCount) {
            // Pages are numbered from 1.
            currentPage++
            onLoadMore(currentPage, totalItemCount, view)
            loading = true
        }
    }

    private companion object {
        const val VISIBLE_THRESHOLD = 5
    }
}
