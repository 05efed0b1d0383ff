/*
 * A price and size paired with a percent value for display.
 */
package mob.exchange.tech.conn.domain.models.orderbook

import java.math.BigDecimal

class AskBidWithPercent(val price: BigDecimal, val size: Double, val percent: Double)
