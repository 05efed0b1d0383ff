/*
 * Holds the current accuracy and its allowed range in mutable fields, with -999 meaning unset.
 * canMinus and canPlus report whether a one-step change would stay within min..max.
 */
package mob.exchange.tech.conn.domain.interactors.orderbook.calculation

private const val DEFAULT_VALUE = -999

data class OrderbookAccuracy(
    var current: Int = DEFAULT_VALUE,
    var min: Int = DEFAULT_VALUE,
    var max: Int = DEFAULT_VALUE,
) {
    fun currencyIsDefault(): Boolean = current == DEFAULT_VALUE

    fun isOutOfBounds(): Boolean =
        (current == DEFAULT_VALUE || min == DEFAULT_VALUE || max == DEFAULT_VALUE || min > current || current > max)

    fun canMinus(): Boolean = (min <= current - 1 && (current - 1) <= max)

    fun canPlus(): Boolean = (min <= current + 1 && (current + 1) <= max)
}
