/*
 * Singleton Params that holds no fields at all.
 */
package mob.exchange.tech.wss.subscriptions.params

object EmptyParams : Params
