/*
 * Singleton channel with the fixed name for the ticker.
 */
package mob.exchange.tech.wss.subscriptions.params

object TickerChannel : Channel() {
    override fun getChannel(): String {
        return "ticker/1s"
    }
}
