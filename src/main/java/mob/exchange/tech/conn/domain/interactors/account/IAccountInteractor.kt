/*
 * Contract for passing currency balance updates to a listener from subscribe until unsubscribe is
 * called.
 */
package mob.exchange.tech.conn.domain.interactors.account

import mob.exchange.tech.conn.domain.models.CurrencyWithBalances

interface IAccountInteractor {

    fun subscribe(listener: Listener)

    fun unsubscribe()

    interface Listener {

        fun onBalancesUpdate(newBalances: List<CurrencyWithBalances>)
    }
}
