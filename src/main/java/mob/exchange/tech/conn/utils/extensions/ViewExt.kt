/*
 * Extension helpers that show and hide views, dim or restore actions, tint icons and add ripple
 * backgrounds. The setters accept a null view and then do nothing, while the visibility checks
 * need a real view. A call to addRipple() with no arguments goes to the overload without
 * parameters, which Kotlin prefers over one that would need defaults, so it swaps in the theme's
 * selectable background. The other overload wraps the existing background and changes nothing when
 * no highlight colour results.
 */
package mob.exchange.tech.conn.utils.extensions

import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.RippleDrawable
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat
import mob.exchange.tech.conn.R

fun View?.visible() {
    this?.visibility = View.VISIBLE
}

fun View.isVisible() = visibility == View.VISIBLE

fun View?.invisible() {
    this?.visibility = View.INVISIBLE
}

fun View.isInvisible() = visibility == View.INVISIBLE

fun View?.gone() {
    this?.visibility = View.GONE
}

fun View.isGone() = visibility == View.GONE

/**
 * The view stays clickable only when hintAllowed is true, so a click on a dimmed action can still
 * be handled, for example to explain why it is unavailable.
 */
fun View.showActionDisabled(hintAllowed: Boolean) {
    alpha = 0.3f
    isClickable = hintAllowed
}

fun View.showActionEnabled() {
    alpha = 1f
    isClickable = true
}

fun ImageView.colorize(@ColorRes color: Int) {
    DrawableCompat.setTint(drawable, ResourcesCompat.getColor(resources, color, null))
}

fun TextView.drawableColor(@ColorRes color: Int) {
    compoundDrawables.forEach {
        // SRC_IN keeps each drawable's shape but paints it fully in the colour, and empty compound
        // slots are skipped.
        it?.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(context, color), PorterDuff.Mode.SRC_IN)
    }
}

fun View.addRipple() = with(TypedValue()) {
    // With resolveRefs set to true, resourceId holds the drawable the theme attribute points to,
    // which becomes the background.
    context.theme.resolveAttribute(android.R.attr.selectableItemBackground, this, true)
    setBackgroundResource(resourceId)
}

fun View.addRipple(@ColorRes color: Int? = null, defHighlightColor: Boolean = false) {
    // An explicit colour wins, at alpha 26 of 255. Otherwise the theme's colorControlHighlight is
    // used only when defHighlightColor is true, and null means no ripple is added.
    val highlightColor: Int? = color?.let { ColorUtils.setAlphaComponent(context.color(it), 26) } ?: run {
        if (defHighlightColor) {
            val typedValue = TypedValue()
            context.theme.resolveAttribute(R.attr.colorControlHighlight, typedValue, true)
            typedValue.data
        } else {
            null
        }
    }
    highlightColor?.let {
        // The current background serves as both content and mask, so the ripple is clipped to the
        // existing background's shape.
        background = RippleDrawable(ColorStateList.valueOf(it), background, background)
    }
}
