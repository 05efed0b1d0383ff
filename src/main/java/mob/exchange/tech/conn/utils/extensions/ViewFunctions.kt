package mob.exchange.tech.conn.utils.extensions

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.annotation.ColorRes

/**
 * Plain-function forms of the extensions in ViewExt, ContextExt and EditTextExt, as some callers
 * use them.
 */
fun visible(view: View?) = view.visible()

fun gone(view: View?) = view.gone()

fun color(context: Context, @ColorRes resource: Int): Int = context.color(resource)

fun hideKeyboard(editText: EditText) = editText.hideKeyboard()

/**
 * The theme's bounded ripple when selectable, otherwise its borderless one.
 */
fun View.addRipple(selectable: Boolean) = with(TypedValue()) {
    // Inside with, this is the TypedValue: resolveAttribute fills it, and resourceId is read from
    // it.
    val attr = if (selectable) android.R.attr.selectableItemBackground else android.R.attr.selectableItemBackgroundBorderless
    // Resolving references makes resourceId the drawable itself rather than an attribute
    // reference.
    context.theme.resolveAttribute(attr, this, true)
    setBackgroundResource(resourceId)
}

/**
 * An unavailable view is disabled and dimmed like showActionDisabled.
 */
fun View.isAvailable(available: Boolean) {
    isEnabled = available
    alpha = if (available) 1f else 0.3f
}

/**
 * Sets the text with the characters from begin to end in firstColor; an empty range colours
 * nothing.
 */
fun TextView.setTextWithColor(text: String, @ColorRes firstColor: Int, begin: Int, end: Int) {
    val spannable = SpannableString(text)
    // Indices outside the text make setSpan throw.
    if (begin < end) {
        // Exclusive at both ends, so text inserted at either edge of the range is not coloured.
        spannable.setSpan(ForegroundColorSpan(context.color(firstColor)), begin, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    this.text = spannable
}

/**
 * A new span of the same colour, since one span object can be attached to only one range.
 */
fun ForegroundColorSpan.clone() = ForegroundColorSpan(foregroundColor)
