/*
 * Pairs spot and futures margin balance kinds with string repository tags.
 */
package mob.exchange.tech.conn.di

enum class MarginBalanceTag(val tag: String) {
    SPOT("spotMarginBalanceRepository"),
    FUTURES("futuresMarginBalanceRepository")
}
