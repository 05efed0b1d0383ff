/*
 * Inflates view_exchange_edit_text into itself and exposes its edit text for value, hint, focus,
 * selection, enabling and keyboard calls. The init block must run before editText is read.
 */
package mob.exchange.tech.conn.ui.views

import android.content.Context
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.utils.extensions.hideKeyboard

/**
 * Number input of the exchange form: a hint ("Price, USDT") above an edit text (R.id.input).
 */
class ExchangeEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        inflate(context, R.layout.view_exchange_edit_text, this)
    }

    /**
     * Declared after the init block, so inflation has already run; placed above it, findViewById
     * would return null and the !! would throw.
     */
    val editText: AppCompatEditText = findViewById(R.id.input)!!

    var value: String
        get() = editText.text?.toString().orEmpty()
        set(value) = editText.setText(value)

    fun setHint(hint: Hint) {
        findViewById<TextView>(R.id.tvExchangeInputHint)!!.text = hint.toString()
    }

    fun setOnEditorActionListener(listener: TextView.OnEditorActionListener) = editText.setOnEditorActionListener(listener)

    fun requestInputFocus() {
        editText.requestFocus()
    }

    /**
     * Clamps the index to the text, e.g. 10 on "1.25" gives 4, and -1 gives 0.
     */
    fun setInputSelection(index: Int) = editText.setSelection(index.coerceIn(0, editText.length()))

    fun enable(enabled: Boolean) {
        isEnabled = enabled
        editText.isEnabled = enabled
        // A disabled input is drawn half transparent.
        alpha = if (enabled) 1f else 0.5f
    }

    fun removeWatcher(watcher: TextWatcher) = editText.removeTextChangedListener(watcher)

    fun hideKeyboard() = editText.hideKeyboard()
}
