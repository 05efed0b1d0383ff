/*
 * A search view with fixed settings: shouldAnimate is always false, etMarginStart is 36 and
 * horizontalPadding is 12, and writes to any of them are ignored.
 */
package mob.exchange.tech.conn.ui.views

import android.content.Context
import android.util.AttributeSet

class HistorySearchView@JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : CustomSearchView(context, attrs, defStyleAttr) {
    override var shouldAnimate: Boolean
        get() = false
        set(value) {}
    override var etMarginStart: Int
        get() = 36
        set(value) {}
    override var horizontalPadding: Int
        get() = 12
        set(value) {}
}
