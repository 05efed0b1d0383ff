/*
 * Turns TextWatcher into one callback that receives the full text after each edit and ignores the
 * before and during hooks.
 */
package mob.exchange.tech.conn.utils.inputlistener

import android.text.Editable
import android.text.TextWatcher

class EditTextChangedListener(val listener: (String) -> Unit) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        // A null Editable returns early without calling the listener.
        listener(s?.toString() ?: return)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
}
