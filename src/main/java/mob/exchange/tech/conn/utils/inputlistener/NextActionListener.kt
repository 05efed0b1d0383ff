/*
 * Fires onNext for the keyboard's Search or Next action, or on an Enter key press.
 */
package mob.exchange.tech.conn.utils.inputlistener

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.TextView.OnEditorActionListener

class NextActionListener(private val onNext: () -> Unit) : OnEditorActionListener {
    override fun onEditorAction(textView: TextView?, actionId: Int, keyEvent: KeyEvent?) = when {
        // Because && binds tighter than ||, an Enter key-up reaches the else branch, and returning
        // false leaves the event to default handling.
        actionId == EditorInfo.IME_ACTION_SEARCH ||
            actionId == EditorInfo.IME_ACTION_NEXT ||
            keyEvent?.action == KeyEvent.ACTION_DOWN &&
            keyEvent.keyCode == KeyEvent.KEYCODE_ENTER -> {
            onNext()
            true
        }
        else -> false
    }
}
