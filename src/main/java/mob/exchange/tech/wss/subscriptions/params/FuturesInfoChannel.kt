/*
 * Singleton channel with the fixed name for futures info.
 */
package mob.exchange.tech.wss.subscriptions.params

object FuturesInfoChannel : Channel() {
    override fun getChannel(): String {
        return "futures/info"
    }
}
