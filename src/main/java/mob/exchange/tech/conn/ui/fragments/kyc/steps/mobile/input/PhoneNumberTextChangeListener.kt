/*
 * Keeps a phone-number field digits-only. onTextChanged checks only the inserted range, and when
 * it holds a non-digit it stores the text with that range removed. afterTextChanged reports the
 * raw text, then passes the stored text to onIncorrectNumber. It sets isIgnore so the following
 * change skips the check.
 */
package mob.exchange.tech.conn.ui.fragments.kyc.steps.mobile.input

import android.text.Editable
import android.text.TextWatcher
import kotlin.text.Regex
import kotlin.text.removeRange

internal class PhoneNumberTextChangeListener(
    val onTextChanged: (String) -> Unit,
    val onIncorrectNumber: (String) -> Unit
) : TextWatcher {

    private var isIgnore = false
    private var isIncorrect = false
    private var correctText = ""

    private val notNumberRegex = Regex("\\D")

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if (s.isNullOrEmpty() || isIgnore) return
        val text = s.subSequence(start, start + count).toString()
        if (text.contains(notNumberRegex)) {
            // Pasting "5a" into "12" at index 2 gives "125a". The range holds "a", so correctText
            // becomes "12": the whole inserted range is dropped, not only the letter.
            correctText = s.removeRange(start, start + count).toString()
            isIncorrect = true
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun afterTextChanged(s: Editable?) {
        onTextChanged.invoke(s.toString())
        if (s.isNullOrEmpty()) return
        if (isIgnore) {
            isIgnore = false
        }
        if (isIncorrect) {
            isIncorrect = false
            isIgnore = true
            onIncorrectNumber.invoke(correctText)
        }
    }
}
