/*
 * A search view that always reports shouldAnimate as false and ignores any value written to it.
 */
package mob.exchange.tech.conn.ui.views

import android.content.Context
import android.util.AttributeSet

class FocusedSearchView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : CustomSearchView(context, attrs, defStyleAttr) {

    override var shouldAnimate: Boolean
        get() = false
        set(value) {}
}
