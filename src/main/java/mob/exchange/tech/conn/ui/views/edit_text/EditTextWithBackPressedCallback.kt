/*
 * An edit text that runs an optional callback when the back key reaches it before the input method
 * gets it, then lets the normal pre-IME handling continue.
 */
package mob.exchange.tech.conn.ui.views.edit_text

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.appcompat.widget.AppCompatEditText

class EditTextWithBackPressedCallback : AppCompatEditText {
    @JvmName("setOnBackPressedFn") fun setOnBackPressed(value: (() -> Unit)?) { onBackPressed = value }
    var onBackPressed: (() -> Unit)? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent?): Boolean {
        // Only the key code is checked, so the callback runs for each back key event passed here.
        // The result of the base call is returned unchanged, so the callback never consumes the
        // key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed?.invoke()
        }

        return super.onKeyPreIme(keyCode, event)
    }
}
