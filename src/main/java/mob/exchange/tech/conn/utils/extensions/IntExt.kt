package mob.exchange.tech.conn.utils.extensions

/**
 * Int forms of Float.dip, rounded down the same way.
 */
fun Int.dip(): Int = toFloat().dip().toInt()

/**
 * Same value as dip(); only the parentheses are dropped.
 */
val Int.dip: Int
    get() = dip()

fun dip(value: Float): Float = value.dip()
