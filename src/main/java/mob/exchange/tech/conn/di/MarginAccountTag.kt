/*
 * Pairs spot and futures margin account kinds with string repository tags.
 */
package mob.exchange.tech.conn.di

enum class MarginAccountTag(val tag: String) {
    SPOT("spotMarginAccountRepository"),
    FUTURES("futuresMarginAccountRepository")
}
