package mob.exchange.tech.conn.utils

import android.content.Context
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.cache.RXCache

/**
 * Number, symbol and date formatting for display. Numbers always use a dot as decimal separator;
 * dates shown to the user follow the app language and are rebuilt by changedLanguage.
 */
object Formatter {

    /** Marks a perpetual futures symbol or currency, e.g. "BTCUSDT_PERP" or "USDT_PERP". */
    private const val PERP = "_PERP"
    private const val USDT = "USDT"
    /**
     * The trailing Z is quoted, so it is matched as text and not read as a zone.
     */
    private const val SERVER_DATE = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"

    /**
     * Locale.US symbols keep the decimal separator a dot and grouping a comma, whatever the device
     * locale is.
     */
    private val symbols = DecimalFormatSymbols(Locale.US)

    /**
     * Shared instances with grouping and fixed decimals, e.g. 1234.5 gives "1,234.50" here and
     * "1234.50" with priceFormat.
     */
    val commasFormat = DecimalFormat("#,##0.00", symbols)
    val commas4Format = DecimalFormat("#,##0.0000", symbols)
    val commas8Format = DecimalFormat("#,##0.00000000", symbols)
    val priceFormat = DecimalFormat("0.00", symbols)
    val price4Format = DecimalFormat("0.0000", symbols)
    val price8Format = DecimalFormat("0.00000000", symbols)

    /** Splits search text into words. */
    val splitPattern: Pattern = Pattern.compile("\\s+")

    /**
     * Server timestamps in UTC. A new instance each time, as tickers are parsed on socket threads.
     */
    val dateFormat: SimpleDateFormat
        get() = getDateFormatSrc()

    /**
     * Since the pattern reads no zone, UTC must be set here, or server times would be taken as
     * local time.
     */
    fun getDateFormatSrc(): SimpleDateFormat =
        SimpleDateFormat(SERVER_DATE, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    /**
     * Built with the locale at load time and replaced by changedLanguage, so read the property
     * each time rather than keeping the instance.
     */
    var dateFormatDMYOnly = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
        private set
    var dateFormatForFilter = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
        private set
    private var orderDateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
    private var standardFormat = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault())

    /**
     * Rebuilds the user-facing date formats after the app language (the default locale) changed.
     */
    fun changedLanguage() {
        val locale = Locale.getDefault()
        dateFormatDMYOnly = SimpleDateFormat("dd.MM.yyyy", locale)
        dateFormatForFilter = SimpleDateFormat("dd MMM yyyy", locale)
        orderDateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm", locale)
        standardFormat = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", locale)
    }

    fun dateOrderFragment(date: Date): String = orderDateFormat.format(date)

    fun standardDateFormat(date: Date): String = standardFormat.format(date)

    /**
     * Axis label for a candle of the given period label (see Period): minutes show the time, hours
     * the day and time, days and weeks the day, months the month.
     */
    fun chartDate(date: Date, period: String): String {
        // Only the first letter counts and case matters: "m" is minutes, while "M" and an empty
        // label fall through to months.
        val pattern = when (period.firstOrNull()) {
            'm' -> "HH:mm"
            'H' -> "dd MMM HH:mm"
            'D', 'W' -> "dd MMM"
            else -> "MMM yyyy"
        }
        // A new format per call, so the current default locale is always used.
        return SimpleDateFormat(pattern, Locale.getDefault()).format(date)
    }

    /* Symbols and currencies */

    fun isPerp(symbol: String): Boolean = symbol.contains(PERP)

    /**
     * Removes every occurrence of the suffix, not only a trailing one.
     */
    fun removePerp(symbol: String): String = symbol.replace(PERP, "")

    /**
     * A symbol that contains the suffix anywhere is returned unchanged, so adding twice gives one
     * suffix.
     */
    fun addPerp(symbol: String): String = if (isPerp(symbol)) symbol else symbol + PERP

    /**
     * Case-sensitive; null gives false.
     */
    fun isUSDT(currency: String?): Boolean = currency == USDT

    /**
     * A perpetual name loses its suffix and gets the word for futures, e.g. "BTC/USDT_PERP" becomes
     * "BTC/USDT Futures"; other text is returned unchanged.
     */
    fun addPerpetualString(text: String, context: Context): String =
        if (isPerp(text)) "${removePerp(text)} ${context.getString(R.string.futures)}" else text

    /** "BTC/USDT" for a known symbol id, otherwise the id itself. */
    fun symbol(symbolId: String): String =
        RXCache.getSymbol(symbolId)?.let { "${it.baseCurrencyName}/${it.quoteCurrencyName}" } ?: symbolId

    /** The currency's full name, or its id when it is unknown or has none. */
    fun currencyFullName(currencyId: String): String =
        RXCache.getCurrency(currencyId)?.fullName?.takeIf { it.isNotEmpty() } ?: currencyId

    /** A full name as shown in lists, starting with a capital letter. */
    fun fullCurrencyName(fullName: String): String = fullName.replaceFirstChar { it.titlecase(Locale.getDefault()) }

    /**
     * Search text without surrounding blanks; "USDT" is cut to "USD" so that USD currencies match
     * as well.
     */
    fun trimToUsd(filter: String): String = filter.trim().let { if (it.equals(USDT, true)) it.dropLast(1) else it }

    /* Numbers */

    private fun big(value: Double): BigDecimal = if (value.isFinite()) value.toBigDecimal() else BigDecimal.ZERO

    /**
     * Surrounding blanks are ignored; null, empty or unparsable text gives zero rather than an
     * exception.
     */
    private fun big(value: String?): BigDecimal = value?.trim()?.toBigDecimalOrNull() ?: BigDecimal.ZERO

    /**
     * toPlainString avoids exponents after stripping, e.g. 1000.00 gives "1000" and not "1E+3".
     */
    private fun plain(value: BigDecimal): String = value.stripTrailingZeros().toPlainString()

    /** An amount with up to 8 decimals, trailing zeros dropped; null gives "0". */
    fun amount(value: Double?): String = plain(big(value ?: 0.0).setScale(8, RoundingMode.DOWN))

    /**
     * Cut, not rounded, e.g. "1.123456789" gives "1.12345678".
     */
    fun amount(value: String?): String = plain(big(value).setScale(8, RoundingMode.DOWN))

    fun formatBalance(value: String): String = amount(value)

    /** Drops trailing zeros of a number, e.g. "1.2300" gives "1.23"; other text is left as is. */
    fun removeEndZeros(value: String): String = value.toBigDecimalOrNull()?.let { plain(it) } ?: value

    /** Exactly accuracy decimals, e.g. (1.5, 3) gives "1.500". */
    fun amountWithAccuracy(value: Double, accuracy: Int): String =
        big(value).setScale(accuracy, RoundingMode.HALF_EVEN).toPlainString()

    /** At most accuracy decimals, cut rather than rounded up, trailing zeros dropped. */
    fun amountWithAccuracyAndRounding(value: BigDecimal, accuracy: Int): String =
        plain(value.setScale(accuracy, RoundingMode.DOWN))

    fun amountWithAccuracyAndRounding(value: Double, accuracy: Int): String = amountWithAccuracyAndRounding(big(value), accuracy)

    fun amountWithAccuracyAndRounding(value: String, accuracy: Int): String = amountWithAccuracyAndRounding(big(value), accuracy)

    /**
     * Rounds away from zero at the 11th decimal, e.g. 1E-12 gives "0.00000000001".
     */
    fun amountRoundUpTo11(value: Double): String = plain(big(value).setScale(11, RoundingMode.UP))

    fun amountRoundUpTo13(value: Double): String = plain(big(value).setScale(13, RoundingMode.UP))

    /** Decimal places of a step such as a tick size, e.g. 0.010 gives 2. */
    fun getNumberAfterDot(value: BigDecimal): Int = value.stripTrailingZeros().scale().coerceAtLeast(0)

    /**
     * Whole steps give 0 rather than a negative scale, e.g. 100.0 gives 0; NaN and infinity give
     * 0.
     */
    fun getNumberAfterDot(value: Double): Int = getNumberAfterDot(big(value))

    /** Power of ten and suffix that shorten a number of this size: billions, millions, thousands. */
    private fun unitOf(value: BigDecimal): Pair<Int, String> {
        // The absolute value picks the unit, so negatives are shortened too, e.g. -2500 gives
        // "-2.5K".
        val size = value.abs()
        return when {
            // Compared before cutting, so 999999.99 stays in thousands as "999.99K".
            size >= BigDecimal("1E9") -> 9 to "B"
            size >= BigDecimal("1E6") -> 6 to "M"
            size >= BigDecimal("1E3") -> 3 to "K"
            else -> 0 to ""
        }
    }

    /**
     * Large values are shortened with K, M or B and 2 decimals, e.g. 1234567.0 gives "1.23M";
     * smaller ones keep up to decimals places. Trailing zeros are dropped.
     */
    private fun abbreviated(value: BigDecimal, decimals: Int): String {
        val (power, suffix) = unitOf(value)
        if (power == 0) return plain(value.setScale(decimals, RoundingMode.DOWN))
        // Shifting the point is exact and the cut is toward zero: 1234567 becomes 1.234567, then
        // "1.23M".
        return plain(value.movePointLeft(power).setScale(2, RoundingMode.DOWN)) + suffix
    }

    /**
     * Below a thousand 4 decimals remain, e.g. 12.345678 gives "12.3456".
     */
    fun amountMarkets(value: Double): String = abbreviated(big(value), 4)

    fun amountVolumeWithAccuracy(value: Double, accuracy: Int): String = abbreviated(big(value), accuracy)

    fun volumeChart(value: Double): String = abbreviated(big(value), 4)

    /**
     * Depth chart axis label: all labels of an axis share the unit, so the flags say whether the
     * axis is in millions or thousands; baseTicker, when given, follows the number.
     */
    fun volumeChart(value: Float, baseTicker: String?, hasKilos: Boolean, hasMega: Boolean): String {
        // Parsed from the Float's text, so 0.1f is 0.1 and not its long binary expansion; NaN
        // gives zero.
        val number = big(value.toString())
        val text = when {
            // When both flags are set, millions win.
            hasMega -> plain(number.movePointLeft(6).setScale(2, RoundingMode.DOWN)) + "M"
            hasKilos -> plain(number.movePointLeft(3).setScale(2, RoundingMode.DOWN)) + "K"
            else -> plain(number.setScale(2, RoundingMode.DOWN))
        }
        return if (baseTicker == null) text else "$text $baseTicker"
    }

    /** Rounded to digits significant digits, e.g. (123456.7, 5) gives "123460". */
    fun scaleWithoutAbbreviation(value: Float, digits: Int): String =
        plain(big(value.toString()).round(MathContext(digits, RoundingMode.HALF_UP)))

    /** Like scaleWithoutAbbreviation, shortened with K, M or B, e.g. (1234567, 5) gives "1.2346M". */
    fun scale(value: Float, digits: Int): String {
        val number = big(value.toString())
        val (power, suffix) = unitOf(number)
        // The unit is picked before rounding, so e.g. (999999, 3) gives "1000K".
        return plain(number.movePointLeft(power).round(MathContext(digits, RoundingMode.HALF_UP))) + suffix
    }

    /** An axis bound cut to number decimals, rounded outwards: up for the top, down for the bottom. */
    fun formatForAxisWithAccuracy(value: Float, number: Int, roundUp: Boolean): Float =
        big(value.toString()).setScale(number, if (roundUp) RoundingMode.CEILING else RoundingMode.FLOOR).toFloat()
}
