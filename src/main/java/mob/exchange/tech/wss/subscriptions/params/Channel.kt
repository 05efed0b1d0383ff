/*
 * Sealed base for channel names; channel's JVM getter is renamed so it does not clash with
 * getChannel().
 */
package mob.exchange.tech.wss.subscriptions.params

sealed class Channel {
    abstract fun getChannel(): String
    @get:JvmName("channelName") val channel: String get() = getChannel()
}
