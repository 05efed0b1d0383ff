/*
 * Two constants with no string value, unlike the other tag enums.
 */
package mob.exchange.tech.conn.di

enum class MarketsViewModelTag {
    SPOTVM, FUTURESVM
}
