/*
 * Common contract for socket subscriptions: the wire method, an optional channel, id, params and a
 * public flag.
 */
package mob.exchange.tech.wss.subscriptions

import mob.exchange.tech.wss.subscriptions.params.Params

interface Subscription {
    val method: String
    val channel: String?
    val id: String
    val params: Params
    val isPublicMethod: Boolean
}
