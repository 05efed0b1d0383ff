/*
 * Names the app's navigation flows, whose ordinals are stored in fragment arguments.
 */
package mob.exchange.tech.conn.navigation.flow

enum class FlowTag {
    HOME,
    MARKETS,
    EXCHANGE,
    ORDERS,
    ACCOUNT,
    LOGIN
}
