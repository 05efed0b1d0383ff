package mob.exchange.tech.conn.utils

/**
 * Extension form of catch_: logs the exception.
 */
fun Exception.`catch`() = catch_(this)
