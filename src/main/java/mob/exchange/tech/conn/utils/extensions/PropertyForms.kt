package mob.exchange.tech.conn.utils.extensions

import android.view.View

import java.util.Date

/**
 * Property forms of View.isVisible() and Date.isToday(), as some callers read them without
 * parentheses.
 */
val View.isVisible: Boolean
    get() = visibility == View.VISIBLE

/**
 * Calls the isToday() function, not this property, so there is no recursion.
 */
val Date.isToday: Boolean
    get() = isToday()
