/*
 * A tab strip that adds equal left and right padding, based on how many tabs of a fixed width fit
 * across the screen.
 */
package mob.exchange.tech.conn.ui.views

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import com.google.android.material.tabs.TabLayout

class IndentedTabLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TabLayout(context, attrs, defStyleAttr) {

    fun setAdditionalPadding(tabItemWidthDp: Float = 84F) {
        val screenWidth = resources.displayMetrics.widthPixels
        val tabItemWidth = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, tabItemWidthDp, resources.displayMetrics)
        // Example: a 1080 px screen with 252 px tabs fits 4 tabs using 1008 px, which leaves 72
        // px, and since 72 is not above 126, each side gets 72 + 126 = 198 px.
        val numItems = (screenWidth / tabItemWidth).toInt()
        val tabSpaceLength = (numItems * tabItemWidth)
        val spaceAtEnds = screenWidth % tabSpaceLength
        // A leftover above half a tab is reduced by half a tab, and a smaller leftover is
        // increased by half a tab.
        if (spaceAtEnds > tabItemWidth / 2) {
            this.setPadding(
                ((spaceAtEnds - (tabItemWidth / 2))).toInt(),
                0, ((spaceAtEnds - (tabItemWidth / 2))).toInt(), 0)
        } else {
            this.setPadding(
                ((spaceAtEnds + (tabItemWidth / 2))).toInt(),
                0, ((spaceAtEnds + (tabItemWidth / 2))).toInt(), 0)
        }
    }
}
