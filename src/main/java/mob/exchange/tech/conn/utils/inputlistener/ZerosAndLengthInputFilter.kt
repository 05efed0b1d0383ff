/*
 * TextWatcher for decimal amounts that trims extra leading zeros and cuts the fraction to maxLimit
 * digits. It rewrites the EditText directly and passes on only text that needs no change. When
 * this watcher is attached to editText, each setText call re-enters afterTextChanged with the
 * cleaned text, and that call then reaches the callback.
 */
package mob.exchange.tech.conn.utils.inputlistener

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class ZerosAndLengthInputFilter(
    var maxLimit: Int = 100,
    private val editText: EditText,
    private val onTextChanged: (String) -> Unit
) : TextWatcher {

    // Set when the user deletes the dot from "0.", so the remaining "0" gets cleared too
    var deletedZeroWithDot = false

    override fun afterTextChanged(s: Editable?) {
        // Empty text stops here, so the callback never sees an empty string.
        if (handleLength(s) || handleZeros(s)) return
        onTextChanged(s?.toString() ?: return)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        // This is recorded before the edit because afterTextChanged only sees the result "0",
        // which looks the same as typing a single zero.
        deletedZeroWithDot = s.toString() == "0." && start == 1 && count == 1 && after == 0
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    private fun handleLength(s: Editable?): Boolean {
        val string = s.toString()
        if (string.isEmpty()) return true
        val newString = string.getLimitedString(maxLimit)
        if (newString != string) {
            editText.setText(newString)
            editText.setSelection(newString.length)
            return true
        }
        return false
    }

    private fun handleZeros(s: Editable?): Boolean {
        val string = s.toString()
        if (string.isEmpty()) return true
        if (deletedZeroWithDot && string == "0") {
            editText.setText("")
            return true
        }
        val newString = string.run {
            // Examples: "007" becomes "7", ".5" becomes "0.5", "000" becomes "0.", and a lone "0"
            // also becomes "0.".
            var processed = trimStart('0')
            if (processed.isEmpty()) processed = "0."
            if (processed[0] == '.') processed = "0$processed"
            processed
        }
        if (newString != string) {
            editText.setText(newString)
            editText.setSelection(newString.length)
            return true
        }
        return false
    }

    // Cuts the string after maxFraction characters following the decimal point
    private fun String.getLimitedString(maxFraction: Int): String {
        val length = this.length
        var dotIndex = length
        var isReadingFraction = false
        var readedFractionLength = 0
        // With maxFraction 2, "1.2345" stops at i=3 and returns "1.23". Text without a dot is
        // returned whole. With a maxFraction of 0 the count never matches, so nothing is cut.
        for (i in 0 until length) {
            if (isReadingFraction) {
                readedFractionLength++
                if (readedFractionLength == maxFraction) {
                    dotIndex = i + 1
                    break
                }
            } else {
                if (get(i) == '.') isReadingFraction = true
            }
        }
        return substring(0, dotIndex)
    }
}
