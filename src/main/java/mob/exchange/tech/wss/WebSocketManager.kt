/*
 * Contract: close now, close after a delay, or restore.
 */
package mob.exchange.tech.wss

interface WebSocketManager {

    fun closeWithTimer()
    fun close()
    fun restore()
}
