/*
 * Callback for connectivity changes; SocketsHolder implements it to restore or close its sockets.
 */
package mob.exchange.tech.conn.data.network.sockets.datasource

interface NetworkListener {
    fun onNetworkChanged(connected: Boolean)
}
