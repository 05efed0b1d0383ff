/*
 * Channel name is the prefix plus the period, so a period of "M30" gives "candles/M30".
 */
package mob.exchange.tech.wss.subscriptions.params

class CandlesChannel(val period: String) : Channel() {
    companion object {
        const val PREFIX = "candles/"
    }

    override fun getChannel(): String {
        return "$PREFIX$period"
    }
}
