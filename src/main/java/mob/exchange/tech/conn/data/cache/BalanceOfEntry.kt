/*
 * Function object that returns the BalanceResponse value of a String-keyed map entry and drops its
 * key.
 */
package mob.exchange.tech.conn.data.cache

import mob.exchange.tech.conn.data.network.rest.dto.BalanceResponse

internal object BalanceOfEntry : (Map.Entry<String, BalanceResponse>) -> BalanceResponse {
    override fun invoke(it: Map.Entry<String, BalanceResponse>) = it.value
}
