/*
 * Watches each scroll change and fires the top or bottom listener when the content edge is
 * reached.
 */
package mob.exchange.tech.conn.ui.views

import android.content.Context
import android.util.AttributeSet
import androidx.core.widget.NestedScrollView

/**
 * A scroll view that tells its listeners when it reaches the bottom or comes back to the top.
 */
class InteractiveScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : NestedScrollView(context, attrs, defStyleAttr) {

    var onBottomReachedListener: OnBottomReachedListener? = null
    var onTopReachedListener: OnTopReachedListener? = null

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Measures the last child; does nothing when there is none.
        val child = getChildAt(childCount - 1) ?: return
        when {
            // Fires only when crossing onto the top from below, not on every scroll while there.
            t <= 0 && oldt > 0 -> onTopReachedListener?.onTopReached()
            // Bottom when the child ends within the viewport, e.g. bottom 2000, height 800, t 1200
            // gives 0; fires on each further downward step.
            child.bottom - (height + t) <= 0 && t > oldt -> onBottomReachedListener?.onBottomReached()
        }
    }

    interface OnBottomReachedListener {
        fun onBottomReached()
    }

    interface OnTopReachedListener {
        fun onTopReached()
    }
}
