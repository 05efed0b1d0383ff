/*
 * Defines the contract for changing a symbol's account. Both marginBalance and leverage default to
 * null, and the Single yields the updated Account paired with a balance response.
 */
package mob.exchange.tech.conn.data.repository.margin

import io.reactivex.Single
import mob.exchange.tech.conn.data.network.rest.dto.BalanceResponse
import mob.exchange.tech.conn.data.network.sockets.dto.response.margin.Account
import mob.exchange.tech.conn.domain.models.common.base_result.BaseSocketResult

interface ISetAccountRepository {
	fun updateAccount(
		symbolId: String,
		marginBalance: String? = null,
		leverage: String? = null
	): Single<BaseSocketResult<Pair<Account, BalanceResponse>>>
}
