/*
 * Checks each edit of a one-digit field: onTextChanged only records a flag, and afterTextChanged
 * acts on it, reporting text longer than one character or holding a non-digit, or advancing once
 * one digit is in.
 */
package mob.exchange.tech.conn.ui.fragments.kyc.steps.mobile.verify

import android.text.Editable
import android.text.TextWatcher

class DigitTextChangeListener(
	val onTextInvalid: () -> Unit,
	val goToNextDigit: () -> Unit
) : TextWatcher {
	
	private var ignoreChange = false
	private var goToNext = false
	private var textIsInvalid = false
	private val notNumberRegex = Regex("\\D")
	
	override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
	
	override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
		if (ignoreChange || s == null) return
		if (s.length > 1 || notNumberRegex.containsMatchIn(s)) {
			textIsInvalid = true
			return
		}
		if (s.isNotEmpty()) {
			goToNext = true
		}
	}
	
	override fun afterTextChanged(s: Editable?) {
		when {
			ignoreChange -> ignoreChange = false
			
			textIsInvalid -> {
				textIsInvalid = false
				// This is raised before onTextInvalid so that the edit the callback makes,
				// clearing the field, is passed over once.
				ignoreChange = true
				onTextInvalid()
			}
			
			goToNext -> {
				goToNext = false
				goToNextDigit()
			}
		}
	}
}
