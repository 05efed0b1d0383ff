/*
 * Pairs spot and futures constants with fixed string tags, visible only inside this module.
 */
package mob.exchange.tech.conn.di

internal enum class BalanceTag(val tag: String) {
    SPOT("spotBalanceRepository"),
    FUTURES("futuresBalanceRepository"),
}
