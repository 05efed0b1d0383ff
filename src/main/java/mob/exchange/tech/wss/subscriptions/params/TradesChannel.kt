/*
 * Singleton channel with the fixed name for trades.
 */
package mob.exchange.tech.wss.subscriptions.params

object TradesChannel : Channel() {
    override fun getChannel(): String {
        return "trades"
    }
}
