/*
 * Pairs each account kind with a fixed string held in tag.
 */
package mob.exchange.tech.conn.di

enum class SetAccountRepositoryTag(val tag: String) {
    SPOT("setMarginAccountRepository"),
    FUTURES("setDerivativesAccountRepository"),
}
