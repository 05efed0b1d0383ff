/*
 * Holds a currency's price and timestamp, both as strings read from JSON.
 */
package mob.exchange.tech.conn.data.network.rest.dto

data class Rate (
    val currency: String,
    val price: String,
    val timestamp: String,

)
