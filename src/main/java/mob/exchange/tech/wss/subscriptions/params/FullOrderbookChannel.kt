/*
 * Singleton channel with the fixed name for the full order book.
 */
package mob.exchange.tech.wss.subscriptions.params

object FullOrderbookChannel : Channel() {
    override fun getChannel(): String {
        return "orderbook/full"
    }
}
