/*
 * Snapshot and update map each key to a list, while data maps each key to a single item.
 */
package mob.exchange.tech.conn.data.network.sockets.dto.response

class NotificationList<T> (
    val ch: String,
    val snapshot: Map<String, List<T>>?,
    val update: Map<String, List<T>>?,
    val data: Map<String, T>?
)
