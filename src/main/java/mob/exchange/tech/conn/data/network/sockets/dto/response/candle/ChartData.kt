/*
 * Declares an empty marker interface, which Candle implements.
 */
package mob.exchange.tech.conn.data.network.sockets.dto.response.candle

interface ChartData
