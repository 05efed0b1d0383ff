/*
 * Carries a channel name plus string-keyed snapshot, update or data maps; each may be null, as may
 * error.
 */
package mob.exchange.tech.conn.data.network.sockets.dto.response

import mob.exchange.tech.wss.response.SocketError

class Notification<T> (
    val ch: String,
    val snapshot: Map<String, T>?,
    val update: Map<String, T>?,
    val data: Map<String, T>?,
    val error: SocketError? = null
)
