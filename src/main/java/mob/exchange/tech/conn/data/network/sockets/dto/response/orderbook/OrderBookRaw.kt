package mob.exchange.tech.conn.data.network.sockets.dto.response.orderbook

import java.math.BigDecimal

/**
 * List of Bids and Asks
 * Include order book depth info
 * Including:
 * a - array of arrays of asks ([price, quantity])
 * b - array of arrays of bids ([price, quantity])
 * symbol - symbol type
 * s - sequence number
 * t - timestamp
 *
 * Field names match the serialized keys.
 * */
data class OrderBookRaw(
    val a: List<List<BigDecimal>>,
    val b: List<List<BigDecimal>>,
    val symbol: String,
    val s: Long,
    val t: Long,
)
