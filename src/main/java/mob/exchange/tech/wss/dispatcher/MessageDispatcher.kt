/*
 * Extends the socket client's message listener with a dispatch method that takes raw text
 * messages.
 */
package mob.exchange.tech.wss.dispatcher

import mob.exchange.tech.wss.client.SocketClient

interface MessageDispatcher : SocketClient.MessageListener {

    fun dispatch(message: String)

}
