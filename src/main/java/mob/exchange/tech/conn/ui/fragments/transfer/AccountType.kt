/*
 * Names the three accounts that funds move between, each with a title string and two analytics
 * events, and reads its balance for a currency from the matching RXCache map.
 */
package mob.exchange.tech.conn.ui.fragments.transfer

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.data.network.rest.dto.BalanceResponse
import mob.exchange.tech.conn.utils.AnalyticsManager.Event
import mob.exchange.tech.conn.utils.Formatter

enum class AccountType(val id: String, val title: Int, val switchEvent: Event, val transferEvent: Event) {
    WALLET("wallet", R.string.main, Event.AccountBalanceSwapTransferTypeToMain, Event.AccountBalanceToMainClicked),
    SPOT("spot", R.string.spot, Event.AccountBalanceSwapTransferTypeToTrading, Event.AccountBalanceToTradingClicked),
    DERIVATIVES(
        "derivatives",
        R.string.derivatives,
        Event.AccountBalanceSwapTransferTypeToDerivatives,
        Event.AccountBalanceToDerivativesClicked
    );

    /**
     * Formats the available amount, using "0" when no balance is found for the currency.
     */
    fun getBalance(currencyId: String?) = Formatter.formatBalance(getBalanceResponse(currencyId)?.available ?: "0")

    /**
     * Each constant reads its own cache map, keyed by currency id.
     */
    fun getBalanceResponse(currencyId: String?): BalanceResponse? = when (this) {
        WALLET -> RXCache.balances[currencyId]
        SPOT -> RXCache.spotBalances[currencyId]
        DERIVATIVES -> RXCache.derivativesBalances[currencyId]
    }


    companion object {
        /**
         * Builds a new mutable list on each call, in the order WALLET, SPOT, DERIVATIVES.
         */
        fun getAvailableTypes() = mutableListOf<AccountType>().apply {
                add(WALLET)
                add(SPOT)
                add(DERIVATIVES)
        }
    }
}
