/*
 * Callback notified with the newly active flow when it changes.
 */
package mob.exchange.tech.conn.navigation.listeners

import mob.exchange.tech.conn.navigation.flow.FlowTag

interface ActiveFlowListener {
    fun activeFlowChanged(newActiveFlow: FlowTag)
}
