/*
 * Builds a MarginPositionFull display model from a margin account, turning its numbers into
 * trimmed plain strings. It returns null when the account has no position or the position's symbol
 * is not in RXCache. The text formatting runs before the symbol check. Unrealised PnL is cut to
 * the decimal count of quantityIncrement × tickSize, as derived by Formatter.getNumberAfterDot.
 */
package mob.exchange.tech.conn.mappers.position

import java.math.BigDecimal
import java.math.RoundingMode
import mob.exchange.tech.conn.data.cache.RXCache
import mob.exchange.tech.conn.data.network.rest.dto.ConfigResponse
import mob.exchange.tech.conn.data.network.sockets.dto.response.margin.Account
import mob.exchange.tech.conn.domain.models.margin.MarginPositionFull
import mob.exchange.tech.conn.utils.Formatter

class MarginAccountToPositionFullMapper {

    fun map(
        account: Account,
        config: ConfigResponse,
        unrlPnl: BigDecimal,
        unrlPnlPercent: BigDecimal,
        risk: BigDecimal,
    ): MarginPositionFull? {
        // Without a position there is nothing to show, so no model is built.
        val position = account.position ?: return null
        val symbol = RXCache.getSymbol(position.symbol)

        // Each Double goes through toString so that BigDecimal gets short decimal text rather than
        // the binary expansion, with 1.0 used when the symbol is unknown. For example, 0.01 × 0.1
        // gives 0.001.
        val minVolumeBigDecimal =
            BigDecimal((symbol?.quantityIncrement ?: 1.0).toString()) * BigDecimal((symbol?.tickSize
                ?: 1.0).toString())
        val minVolumeScale = Formatter.getNumberAfterDot(minVolumeBigDecimal)

        // RoundingMode.DOWN truncates toward zero. At scale 2, -1.239 becomes -1.23.
        val unrlPnlResultText =
            unrlPnl
                .setScale(minVolumeScale, RoundingMode.DOWN)
                .stripTrailingZeros()
                .toPlainString()

        // Margin balance keeps at most 6 decimals, truncated, and then loses its trailing zeros.
        val availableResultText =
            BigDecimal(account.marginBalance)
                .setScale(6, RoundingMode.DOWN)
                .stripTrailingZeros()
                .toPlainString()

        // Risk is truncated to a whole number, so 87.9 becomes 87.
        val riskResultText =
            risk
                .setScale(0, RoundingMode.DOWN)
                .toPlainString()

        // An unknown symbol yields null, because the currency names come from it.
        return symbol?.let {
            MarginPositionFull(
                id = position.id,
                symbol = position.symbol,
                config = config,
                baseCurrency = symbol.baseCurrencyName,
                quoteCurrency = symbol.quoteCurrencyName,
                leverage = account.leverage.substringBefore(".", account.leverage),
                marginBalance = availableResultText,
                quantity = stripTrailingZeros(position.quantity),
                pnl = stripTrailingZeros(position.pnl),
                unrPnl = unrlPnlResultText,
                unrPnlChangePercent = unrlPnlPercent.toPlainString(),
                risk = riskResultText,
                priceEntry = stripTrailingZeros(position.priceEntry),
                priceMarginCall = stripTrailingZeros(position.priceMarginCall),
                priceLiquidation = stripTrailingZeros(position.priceLiquidation),
                createdAt = position.createdAt,
                updatedAt = position.updatedAt,
            )
        }
    }

    /**
     * An empty string is returned unchanged. Otherwise "1.2500" becomes "1.25", and toPlainString
     * writes 1E+2 as "100" instead of in exponent form.
     */
    private fun stripTrailingZeros(value: String): String {
        return if (value.isEmpty()) value else BigDecimal(value).stripTrailingZeros().toPlainString()
    }

}
