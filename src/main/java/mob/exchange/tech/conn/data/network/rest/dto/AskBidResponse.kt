/*
 * Carries ask and bid sides as nested decimal lists, plus a timestamp.
 */
package mob.exchange.tech.conn.data.network.rest.dto

import java.math.BigDecimal

data class AskBidResponse(
   val ask: List<List<BigDecimal>>,
   val bid: List<List<BigDecimal>>,
   val timestamp: String
)
