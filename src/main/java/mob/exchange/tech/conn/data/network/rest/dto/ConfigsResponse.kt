/*
 * Wraps a list of ConfigResponse entries held in the config field.
 */
package mob.exchange.tech.conn.data.network.rest.dto

data class ConfigsResponse(
    val config: List<ConfigResponse>
)
