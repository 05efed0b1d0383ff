package mob.exchange.tech.conn.utils.extensions

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The build's pass-through: nothing is decoded, the value is returned unchanged.
 */
fun String.decode(): String = this

fun String.toBearerToken(): String = "Bearer $this"

/**
 * Null, empty or unparsable text gives zero.
 */
fun String?.toBigDecimalOrZero(): BigDecimal = this?.toBigDecimalOrNull() ?: BigDecimal.ZERO

/**
 * Keeps only the last visibleChars characters behind the ellipsize prefix, e.g. "0x12ab34cd" with 5
 * gives "***b34cd"; text no longer than visibleChars is returned as is.
 */
fun String.ellipsizeStart(visibleChars: Int, ellipsize: String = "..."): String =
    if (length <= visibleChars) this else ellipsize + takeLast(visibleChars)

/**
 * Same rounding as Float.scale, from the decimal text of the value.
 */
fun String.scale(accuracy: Int): String = BigDecimal(this).setScale(accuracy, RoundingMode.HALF_EVEN).toPlainString()

/**
 * Goes through the Double's decimal text, then rounds half to even: 2.665 gives "2.66" and 2.675
 * gives "2.68".
 */
fun Double.scale(accuracy: Int): String = toBigDecimal().setScale(accuracy, RoundingMode.HALF_EVEN).toPlainString()

/**
 * Epoch milliseconds as the local time of day with milliseconds, e.g. "14:03:07.250".
 */
fun Long.parseDateForTimeAndSalesWithMilliseconds(): String =
    SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date(this))
