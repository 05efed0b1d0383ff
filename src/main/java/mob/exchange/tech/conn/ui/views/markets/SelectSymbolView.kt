/*
 * Reuses the MarketsView contract unchanged and adds no members of its own.
 */
package mob.exchange.tech.conn.ui.views.markets

interface SelectSymbolView : MarketsView {

}
