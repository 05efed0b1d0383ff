/*
 * Reserves a gap under each item in getItemOffsets and paints the line into it in onDraw. Both
 * apply the same test, a known position below the last adapter index, so the painted lines and the
 * reserved gaps stay matched.
 */
package mob.exchange.tech.conn.ui.adapters.divider

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View

import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

/**
 * A line of heightPx pixels in colorRes below every item of a vertical list except the last.
 */
class ItemVerticalDivider(context: Context, private val heightPx: Int, @ColorRes colorRes: Int) : RecyclerView.ItemDecoration() {

    private val paint = Paint().apply { color = ContextCompat.getColor(context, colorRes) }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // With no adapter or no items last is -1, so no item gets a gap.
        val last = (parent.adapter?.itemCount ?: 0) - 1
        // For five items, positions 0 to 3 get heightPx and 4 gets none.
        outRect.set(0, 0, 0, if (position != RecyclerView.NO_POSITION && position < last) heightPx else 0)
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val last = (parent.adapter?.itemCount ?: 0) - 1
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION || position >= last) continue
            // Adding translationY keeps the line under the item while it animates.
            val top = child.bottom.toFloat() + child.translationY
            canvas.drawRect(parent.paddingLeft.toFloat(), top, (parent.width - parent.paddingRight).toFloat(), top + heightPx, paint)
        }
    }
}
