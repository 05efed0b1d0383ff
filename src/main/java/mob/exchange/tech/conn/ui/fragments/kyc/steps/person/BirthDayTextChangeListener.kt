package mob.exchange.tech.conn.ui.fragments.kyc.steps.person

import android.text.Editable
import android.text.TextWatcher

/**
 * Keeps the birthday field in the MM/DD/YYYY form that KycPerson.formatFromUi reads: digits only,
 * at most eight, with '/' put before the day and the year. Every change is handed back as the
 * corrected text and the cursor position after the same digits; the text written back is skipped.
 */
class BirthDayTextChangeListener(
    val onTextChanged: (String, Int) -> Unit
) : TextWatcher {

    private var isIgnore = false
    private var cursor = 0

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // cursor is the end of the text just inserted, in the text as typed.
        cursor = start + count
    }

    override fun afterTextChanged(s: Editable?) {
        // The change made by writing the corrected text back is skipped once, then the flag is
        // cleared.
        if (isIgnore || s == null) {
            isIgnore = false
            return
        }
        val text = s.toString()
        // Digits past the eighth are dropped.
        val digits = text.filter { it.isDigit() }.take(8)
        val correctText = StringBuilder()
        digits.forEachIndexed { index, c ->
            if (index == 2 || index == 4) correctText.append('/')
            correctText.append(c)
        }
        val digitsBefore = text.take(cursor.coerceAtMost(text.length)).count { it.isDigit() }
            .coerceAtMost(digits.length)
        // Adds one for each slash before the cursor. With 5 digits before the cursor in
        // "12/31/1990", 5 + 1 + 1 = 7, which lands after "12/31/1". With exactly 2 digits, the
        // cursor stays before the first slash.
        val position = digitsBefore + (if (digitsBefore > 2) 1 else 0) + (if (digitsBefore > 4) 1 else 0)
        isIgnore = true
        onTextChanged.invoke(correctText.toString(), position.coerceAtMost(correctText.length))
    }
}
