package mob.exchange.tech.conn.utils.extensions

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.fragment.app.Fragment

/**
 * Fragment forms of the Context toasts; a detached fragment shows nothing and returns null.
 */
fun Fragment.showToast(message: String, longDuration: Boolean = true): Toast? = context?.showToast(message, longDuration)

fun Fragment.showToast(messageId: Int, longDuration: Boolean = true): Toast? = context?.showToast(messageId, longDuration)

/**
 * Hides the soft keyboard from the focused view of the activity, or from the fragment's own view.
 */
fun Fragment.hideKeyboard() {
    // The focused view comes first because it holds the input; with neither a focused view nor a
    // fragment view, nothing happens.
    val target = activity?.currentFocus ?: view ?: return
    val imm = target.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(target.windowToken, 0)
}

/**
 * Puts the text on the clipboard under the given label.
 */
fun Fragment.copyText(label: String, text: String) {
    // A detached fragment has no context, so nothing is copied.
    val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
    clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
}
