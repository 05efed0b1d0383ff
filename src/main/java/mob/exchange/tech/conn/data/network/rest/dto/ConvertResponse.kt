/*
 * Declares an empty response type with no fields to parse.
 */
package mob.exchange.tech.conn.data.network.rest.dto

class ConvertResponse
