/*
 * Fixed partial order book channel name; as a class, every use creates its own instance.
 */
package mob.exchange.tech.wss.subscriptions.params

class PartialOrderbookChannel : Channel() {
    override fun getChannel(): String {
        return "orderbook/D20/1000ms"
    }
}
