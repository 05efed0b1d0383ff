/*
 * Page size passed as the limit for each order report request.
 */
@file:JvmName("FilledOrdersInteractorKt")

package mob.exchange.tech.conn.domain.interactors.reports.orders.filled

internal const val LIMIT = 100
