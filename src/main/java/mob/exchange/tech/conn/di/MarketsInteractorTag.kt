/*
 * Gives the futures and spot market interactors each a string tag.
 */
package mob.exchange.tech.conn.di

enum class MarketsInteractorTag(val tag: String) {
    FUTURES("futuresMarketInteractor"),
    SPOT("spotMarketInteractor")

}
