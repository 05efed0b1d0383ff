/*
 * Computes a 0–100 risk score for one margin position from its quantity, entry and liquidation
 * prices, the account balance and leverage, the current quotes and the taker fee. If any numeric
 * input fails to parse or a config multiplier is missing, it returns zero. It values the position
 * at the quote it would close against, derives the effective leverage as notional over
 * fee-adjusted equity, and places that leverage in bands bounded by the leverage in use and its
 * margin-call and liquidation multiples.
 */
package mob.exchange.tech.conn.domain.interactors.reports.position

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.abs

import mob.exchange.tech.conn.data.network.rest.dto.ConfigResponse
import mob.exchange.tech.conn.data.network.sockets.dto.response.margin.MarginPosition

class RiskInteractor {
    fun getRisk(
        config: ConfigResponse?,
        position: MarginPosition,
        accountLeverage: String,
        balance: String,
        ask: Double,
        bid: Double,
        takerFee: String,
        makerFee: String
    ): BigDecimal {
        val quantity = position.quantity.toBigDecimalOrNull() ?: return BigDecimal.ZERO
        val priceEntry = position.priceEntry.toBigDecimalOrNull() ?: return BigDecimal.ZERO
        val priceLiquidation = position.priceLiquidation.toBigDecimalOrNull() ?: return BigDecimal.ZERO
        val marginCallLevel = BigDecimal(config?.marginCallLeverageMul?.toString() ?: return BigDecimal.ZERO)
        val liquidationLevel = BigDecimal(config?.liquidationLeverageMul?.toString() ?: return BigDecimal.ZERO)
        // Only the integer part is kept: "10.5" becomes "10", and a string without a dot is used
        // whole.
        val maxInitialLeverage = accountLeverage.substringBefore(".", accountLeverage).toBigDecimalOrNull() ?: return BigDecimal.ZERO
        // A zero account leverage falls back to the config default; the thresholds below scale
        // from the leverage in use.
        val leverage = if (maxInitialLeverage != BigDecimal.ZERO) maxInitialLeverage else config?.maxInitialLeverage?.let { BigDecimal(it.toString()) } ?: BigDecimal.ZERO
        val equity = balance.toBigDecimalOrNull() ?: return BigDecimal.ZERO
        val takerFeeDecimal = BigDecimal(takerFee)
        // Long positions close against the bid and short positions against the ask.
        val quantityPrice = if (quantity > BigDecimal.ZERO) bid else ask
        val unrlPnl = if (quantity > BigDecimal.ZERO)
            quantity.multiply(BigDecimal(bid.toString()).multiply(BigDecimal.ONE.subtract(takerFeeDecimal)).subtract(priceEntry))
        else
            quantity.multiply(BigDecimal(ask.toString()).multiply(BigDecimal.ONE.add(takerFeeDecimal)).subtract(priceEntry))
        // Notional is the closing price times the absolute quantity, computed in double and then
        // converted.
        val btcCoin1Usd = BigDecimal((quantityPrice * abs(quantity.toDouble())).toString())
        // Equity is the balance plus unrealized PnL, less the taker fee for closing the notional.
        val accountEquity = equity.add(unrlPnl).subtract(takerFeeDecimal.multiply(btcCoin1Usd))
        // Effective leverage is notional over equity, and the result keeps the scale of the
        // notional.
        val riskLeverage = btcCoin1Usd.divide(accountEquity, RoundingMode.HALF_EVEN)
        val marginCallEquity = leverage.multiply(marginCallLevel)
        val liquidationEquity = leverage.multiply(liquidationLevel)
        // Maps the effective leverage onto a 0..100 risk scale, banded by the margin call and liquidation thresholds
        val risk = if (priceLiquidation != BigDecimal.ZERO && riskLeverage != BigDecimal.ZERO) {
            when {
                // Below the leverage in use the score runs 0–49. For example, with leverage 10 and
                // effective leverage 5.0, the score is 0.5 × 49 = 24.5.
                riskLeverage < leverage -> (riskLeverage.divide(leverage, RoundingMode.HALF_EVEN)).multiply(BigDecimal(49))
                // The bands run 50–79 up to the margin-call level and 80–99 up to liquidation.
                leverage <= riskLeverage && riskLeverage < marginCallEquity -> ((riskLeverage - leverage).divide(marginCallEquity - leverage, RoundingMode.HALF_EVEN))
                    .multiply(BigDecimal(29)) + BigDecimal(50)
                marginCallEquity <= riskLeverage && riskLeverage < liquidationEquity -> ((riskLeverage - marginCallEquity).divide(liquidationEquity - marginCallEquity, RoundingMode.HALF_EVEN))
                    .multiply(BigDecimal(19)) + BigDecimal(80)
                liquidationEquity <= riskLeverage -> BigDecimal(100)
                else -> BigDecimal.ZERO
            }
        } else {
            BigDecimal.ZERO
        }
        return risk
    }
}
