/*
 * Filters a phone-code field so it holds only digits and dashes after a leading plus.
 * beforeTextChanged and onTextChanged record a corrected text and set isIncorrect when an edit is
 * rejected. afterTextChanged reports the raw text, then hands the corrected string to
 * onIncorrectCode. isIgnore then makes the before and on hooks skip the next change, and that
 * change's afterTextChanged clears it.
 */
package mob.exchange.tech.conn.ui.fragments.kyc.steps.mobile.input

import android.text.Editable
import android.text.TextWatcher
import kotlin.text.Regex
import kotlin.text.removeRange

internal class PhoneCodeTextChangeListener(
    val onTextChanged: (String) -> Unit,
    val onIncorrectCode: (String) -> Unit
) : TextWatcher {

    private var isIgnore = false
    private var isIncorrect = false
    private var correctText = ""

    /**
     * Matches any character other than a digit or '-'.
     */
    private val allowedSymbols = Regex("[^\\d-]")

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        if (s.isNullOrEmpty() || isIgnore || start != 0) return
        // A partial edit at the start of the code is reverted to the previous text
        if (count == s.length) return
        correctText = s.toString()
        isIncorrect = true
        isIgnore = true
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Edits at index 0 were already handled in beforeTextChanged.
        if (s.isNullOrEmpty() || isIgnore || start == 0) return
        val text = s.subSequence(start, start + count).toString()
        if (text.contains(allowedSymbols)) {
            // Typing "a" into "+12" at index 3 gives "+12a", and removing that range restores
            // "+12".
            correctText = s.removeRange(start, start + count).toString()
            isIncorrect = true
        }
    }

    override fun afterTextChanged(s: Editable?) {
        // Raw text is reported before any correction, even when empty.
        onTextChanged.invoke(s.toString())
        if (s.isNullOrEmpty()) return
        if (isIgnore) {
            isIgnore = false
        }
        if (isIncorrect) {
            isIncorrect = false
            isIgnore = true
            val correctString = if (correctText[0] != '+') {
                "+${correctText}"
            } else {
                correctText
            }
            onIncorrectCode.invoke(correctString)
            return
        }
        // A code without a leading "+" gets one, e.g. "12" is reported as "+12".
        if (s[0] != '+') {
            isIgnore = true
            onIncorrectCode.invoke("+$s")
        }
    }

}
