/*
 * A SpannableStringBuilder whose append overrides return this subclass type so calls can chain,
 * plus an append that styles the text it adds.
 */
package mob.exchange.tech.conn.utils

import android.annotation.SuppressLint
import android.text.SpannableStringBuilder
import android.text.Spanned

class ExchangeSpannableStringBuilder(initial: CharSequence? = null) : SpannableStringBuilder() {

    override fun get(index: Int): Char {
        return super.get(index)
    }

    override val length: Int
        get() = super.length

    @SuppressLint("SuspiciousIndentation")
    fun append(s: String, span: Any): ExchangeSpannableStringBuilder {
        // The finally runs after super.append, so lastIndexOf finds the copy just added at the
        // end: appending "ab" to "xab" gives "xabab" and spans 3 to 5.
        try {
        return super.append(s) as ExchangeSpannableStringBuilder
        }finally {
            // span the last occurrence of the appended text
            val i = lastIndexOf(s)
            setSpan(span, i, i + s.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
    }

    override fun append(text: CharSequence): ExchangeSpannableStringBuilder {
        return super.append(text) as ExchangeSpannableStringBuilder
    }

    /**
     * A null initial leaves the builder empty.
     */
    init {
        if (initial != null) append(initial)
    }
}
