package mob.exchange.tech.wss.subscriptions.params

/**
 * Sealed, so all parameter kinds are declared in this package.
 */
sealed interface Params
