/*
 * Cursor placement and soft keyboard helpers for an EditText.
 */
package mob.exchange.tech.conn.utils.extensions

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

fun EditText.moveCursorToTheEnd() {
    // A selection at the text length puts the caret after the last character.
    setSelection(text.length)
}

fun EditText.showKeyboard() {
    this.requestFocus()
    // The keyboard call is deferred with post so that it runs after the focus change has been
    // handled.
    post {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
    }
}

fun EditText.hideKeyboard() {
    this.clearFocus()
    post {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(this.windowToken, 0)
    }
}
