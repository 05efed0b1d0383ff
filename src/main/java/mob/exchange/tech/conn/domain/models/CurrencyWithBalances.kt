/*
 * Holds one currency's balances as text, with margin and derivatives balances optional, plus a
 * numeric total and two precomputed flags for empty balances.
 */
package mob.exchange.tech.conn.domain.models

data class CurrencyWithBalances(
    val id: String,
    val currencyName: String,
    val currencyFullName: String,
    val mainBalance: String,
    val spotBalance: String,
    val ordersBalance: String,
    val marginBalance: String?,
    val derivativesBalance: String?,
    val conversionSymbols: List<String>,
    val total: Double,
    val walletSpotAndDerivativesAreEmpty: Boolean,
    val allBalancesAreEmpty: Boolean,
)
