/*
 * Gives the currencies a currency can convert to: USDT variants convert among themselves, OCC and
 * OCCADA form a fixed pair, as do ADA and WADA, and anything else gets an empty list.
 */
package mob.exchange.tech.conn.domain.common.markets

import mob.exchange.tech.conn.domain.common.availableUSDTConvertCurrencies

object FlavorConfig {
    fun isLeastTwoTradingsAvailable() = true

    fun getConversionSymbols(currency: String): List<String> {
        return when {
            // For example, "USDTRX" yields the other five variants, and the input itself is
            // excluded.
            availableUSDTConvertCurrencies.contains(currency) -> availableUSDTConvertCurrencies.filter { it != currency }
            currency == "OCC" -> {
                listOf("OCCADA")
            }
            currency == "OCCADA" -> {
                listOf("OCC")
            }
            currency == "ADA" -> {
                listOf("WADA")
            }
            currency == "WADA" -> {
                listOf("ADA")
            }
            else -> emptyList()
        }
    }
}
