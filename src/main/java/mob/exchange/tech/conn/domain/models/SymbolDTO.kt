package mob.exchange.tech.conn.domain.models

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

/**
 * Parcelable through the generated implementation; Keep preserves the class name for parcel lookup
 * under shrinking.
 */
@Parcelize
@Keep
data class SymbolDTO(
    val symbol: String,
    val baseCurrencyName: String,
    val baseCurrencyId: String?,
    val quoteCurrencyName: String,
    val quoteCurrencyId: String,
    val marginTrading: Boolean,
    var volume: Double = 0.0,
    var price: Double = 0.0,
    var quantityIncrement: Double = 0.1,
    var tickSize: Double = 0.1,
    var change24: Double = 0.0,
    var maxInitialLeverage: String? = null
) : Parcelable {

    // Only the symbol and the current price are compared
    override fun equals(other: Any?): Boolean {
        // Only symbol and price decide equality; hashCode uses the same fields.
        if (other !is SymbolDTO) return false
        return symbol == other.symbol && price == other.price
    }

    override fun hashCode(): Int =
        31 * symbol.hashCode() + (if (price == 0.0) 0.0 else price).hashCode()

}
