package mob.exchange.tech.wss.subscriptions.params

/**
 * Parameters of a socket request; implemented here and by the app's request params.
 */
interface Params
