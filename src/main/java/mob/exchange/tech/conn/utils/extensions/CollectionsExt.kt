/*
 * Null-safe emptiness checks: null and empty both give false.
 */
package mob.exchange.tech.conn.utils.extensions

fun <T> Collection<T>?.isNotNullAndNotEmpty(): Boolean {
    return this != null && !this.isEmpty()
}

fun <K, V> Map<K, V>?.isNotNullAndNotEmpty(): Boolean {
    return this != null && !this.isEmpty()
}
