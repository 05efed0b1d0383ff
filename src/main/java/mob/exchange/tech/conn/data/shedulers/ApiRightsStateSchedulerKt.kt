/*
 * Defines the shared one-minute interval, in milliseconds, for the schedulers.
 */
package mob.exchange.tech.conn.data.shedulers

const val ONE_MINUTE = 1000 * 60L
