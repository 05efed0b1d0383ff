/*
 * Fixed mini ticker channel name; unlike the object channels, each instance is created separately.
 */
package mob.exchange.tech.wss.subscriptions.params

class MiniTickerChannel : Channel() {
    override fun getChannel(): String {
        return "ticker/price/1s"
    }
}
