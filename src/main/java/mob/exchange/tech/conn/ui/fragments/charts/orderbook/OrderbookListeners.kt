package mob.exchange.tech.conn.ui.fragments.charts.orderbook

import android.view.MotionEvent
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import mob.exchange.tech.conn.domain.models.orderbook.OrderBookType
import mob.exchange.tech.conn.ui.fragments.trades.exchange.main.ExchangeMainFragment
import mob.exchange.tech.conn.utils.AnalyticsManager

/**
 * Keeps the scroll views around the exchange order book from taking its touches, so the list
 * scrolls by itself.
 */
class OrderbookTouchListener : RecyclerView.SimpleOnItemTouchListener() {
    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        if (e.action == MotionEvent.ACTION_DOWN || e.action == MotionEvent.ACTION_MOVE) {
            // The request is repeated on every down and move, because a parent clears the flag
            // when a gesture ends.
            rv.parent?.requestDisallowInterceptTouchEvent(true)
        }
        // Returning false lets the list still handle the touch itself.
        return false
    }
}

/**
 * Holds the book's updates while the user scrolls it, and sends the scroll analytics event once
 * per screen, on the first scroll that moves the list.
 */
class OrderbookScrollListener(
    private val layoutManager: LinearLayoutManager,
    private val fragment: ExchangeMainFragment
) : RecyclerView.OnScrollListener() {
    private var firstVisible = RecyclerView.NO_POSITION

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        // Updates are held only while the user drags. During fling and idle they go through.
        fragment.askBidRvAdapter.setScrolling(newState == RecyclerView.SCROLL_STATE_DRAGGING)
        // The reference row is taken at drag start. A drag that does not change the first visible
        // row sends nothing.
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) firstVisible = layoutManager.findFirstVisibleItemPosition()
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // The sent flag lives on the fragment, so the event goes out at most once per screen
        // instance.
        if (recyclerView.scrollState != RecyclerView.SCROLL_STATE_DRAGGING || fragment.orderBookScrollEventIsSend) return
        if (layoutManager.findFirstVisibleItemPosition() != firstVisible) {
            fragment.orderBookScrollEventIsSend = true
            AnalyticsManager.sendEvent(AnalyticsManager.Event.ExchangeScrollOrderbook)
        }
    }
}

/** Hands the order book type picked in the selector dialog to the exchange screen's presenter. */
class OrderbookSelectListener(private val fragment: ExchangeMainFragment) : (OrderBookType) -> Unit {
    override fun invoke(type: OrderBookType) {
        fragment.presenter?.changeOrderbookExchangeSelector(type)
    }
}
