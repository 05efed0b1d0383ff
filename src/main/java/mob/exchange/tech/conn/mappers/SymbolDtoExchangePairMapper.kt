/*
 * Converts symbol DTOs one-to-one into ExchangePair rows. The raw symbol and change value are
 * kept, and formatted strings are built for name, price, volume and percent change.
 */
package mob.exchange.tech.conn.mappers

import java.util.Locale

import mob.exchange.tech.conn.domain.models.ExchangePair
import mob.exchange.tech.conn.domain.models.SymbolDTO
import mob.exchange.tech.conn.utils.Formatter

class SymbolDtoExchangePairMapper : BaseMapper<List<SymbolDTO>, List<ExchangePair>> {

    override fun map(from: List<SymbolDTO>): List<ExchangePair> {
        return from.map {
            val base = it.symbol
            val symbol = Formatter.symbol(it.symbol)
            val price = Formatter.amount(it.price)
            val volume = Formatter.amountMarkets(it.volume)
            // A change of exactly zero shows as "0%" with no sign. Other values get an explicit
            // sign and two decimals, for example 1.234 becomes "+1.23%" and -0.5 becomes "-0.50%".
            // A tiny value such as 0.001 still shows as "+0.00%". Locale.US keeps the decimal
            // separator a dot.
            val percentChange: String = if (it.change24 == 0.0) {
                "0%"
            } else {
                String.format(Locale.US, "%+.2f%%", it.change24)
            }
            ExchangePair(
                pairSymbol = base,
                pairSymbolName = symbol,
                price = price,
                volumeBtc = volume,
                changePercentString = percentChange,
                changePercentDouble = it.change24
            )
        }
    }
}
