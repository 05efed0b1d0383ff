/*
 * Holds an error's numeric code, a description and a message.
 */
package mob.exchange.tech.conn.utils

data class Error(
    val code: Int,
    val description: String,
    val message: String,
)
