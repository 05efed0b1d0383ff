/*
 * Resolves the theme's selectableItemBackground drawable, recycling the typed array before
 * returning it.
 */
package mob.exchange.tech.conn.utils

import android.content.Context
import android.graphics.drawable.Drawable

object DrawableUtils {
    fun getSelectedItemDrawable(activity: Context?): Drawable? {
        val attrs = intArrayOf(android.R.attr.selectableItemBackground)
        // The !! throws if activity is null.
        val ta = activity!!.obtainStyledAttributes(attrs)
        val drawableFromTheme = ta.getDrawable(0)
        ta.recycle()
        return drawableFromTheme
    }
}
