/*
 * Holds one trading symbol's parameters as Gson decodes them, and turns the combined symbol string
 * into display names for its base, quote and fee currencies. mapCurrencyNames finds where the
 * quote code starts inside the symbol and slices the base and quote parts around that index. It
 * passes each part through CurrencyMapper, then copies the fee name from one of the two. The
 * object also moves between Android components as a Parcelable.
 */
package mob.exchange.tech.conn.data.network.rest.dto

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import mob.exchange.tech.conn.domain.common.CurrencyMapper
import mob.exchange.tech.conn.domain.common.SymbolParsingMapper

data class SymbolResponse(
    @SerializedName("base_currency") val baseCurrencyId: String?,
    @SerializedName("quote_currency") val quoteCurrencyId: String,
    @SerializedName("quantity_increment") val quantityIncrement: Double,
    @SerializedName("tick_size") val tickSize: Double,
    @SerializedName("take_rate") val takeLiquidityRate: String,
    @SerializedName("make_rate") val provideLiquidityRate: Double,
    @SerializedName("fee_currency") val feeCurrencyId: String,
    @SerializedName("margin_trading") val marginTrading: Boolean = false,
    @SerializedName("max_initial_leverage") val maxInitialLeverage: Double? = null
) : Parcelable {

    /**
     * These four fields are set only by mapCurrencyNames, and reading any of them earlier throws.
     * None is written to the parcel, so a copy rebuilt by CREATOR needs the call again.
     */
    lateinit var id: String
    lateinit var baseCurrencyName: String
    lateinit var quoteCurrencyName: String
    lateinit var feeCurrencyName: String

    fun mapCurrencyNames(symbol: String) {
        id = symbol

        // Without a base id, the text before the first occurrence of the quote id is used:
        // "ETHBTC" split on "BTC" gives ["ETH", ""], so "ETH".
        val currenctBaseCurrencyId = baseCurrencyId
            ?: symbol.split(quoteCurrencyId).getOrNull(0)

        currenctBaseCurrencyId?.let {
            // Starting after a leading base code keeps the quote match out of it; for "ETHBTC"
            // with base "ETH" the scan stops at index 3.
            val leftBound = if (symbol.startsWith(it)) it.length else 0
            // If the quote id is absent from the symbol, the search is repeated with
            // SymbolParsingMapper's alternative code; -1 remains when neither matches.
            val quoteSymbolStartIndex = findQuoteStartIndex(symbol, quoteCurrencyId, leftBound)
                .takeIf { index -> index != -1 }
                ?: findQuoteStartIndex(symbol, SymbolParsingMapper.mapNotFoundedCurrency(quoteCurrencyId), leftBound)

            baseCurrencyName = findBaseCurrencyDisplay(symbol, currenctBaseCurrencyId, quoteSymbolStartIndex)
            quoteCurrencyName = findQuoteCurrencyDisplay(symbol, quoteSymbolStartIndex)
            // Must follow the two assignments above, because the fee name is copied from one of
            // them.
            feeCurrencyName = findFeeCurrencyDisplay()
        } ?: run {
            baseCurrencyName = ""
            quoteCurrencyName = ""
            feeCurrencyName = ""
        }
    }

    private fun findBaseCurrencyDisplay(symbol: String, baseCurrencyId: String, quoteStartIndex: Int): String {
        // An index of 0 or -1 leaves no prefix to slice, so the base id is used; for "ETHBTC" and
        // index 3 the prefix is "ETH".
        val baseCurrencyNative = if (quoteStartIndex > 0) symbol.substring(startIndex = 0, endIndex = quoteStartIndex) else baseCurrencyId
        return CurrencyMapper.map(baseCurrencyNative)
    }

    private fun findQuoteCurrencyDisplay(symbol: String, quoteStartIndex: Int): String {
        val quoteCurrencyNative = if (quoteStartIndex != -1) symbol.substring(startIndex = quoteStartIndex) else quoteCurrencyId
        return CurrencyMapper.map(quoteCurrencyNative)
    }

    private fun findFeeCurrencyDisplay(): String {
        // Any other fee currency, including every case where baseCurrencyId is null, yields the
        // quote name.
        return if (feeCurrencyId == baseCurrencyId) baseCurrencyName else quoteCurrencyName
    }

    private fun findQuoteStartIndex(symbol: String, quoteCurrencyId: String, leftBound: Int = 0): Int {
        // brute-force algorithm
        // symbol: ETHBTC -> BTC

        val quoteCurrencyIdLength = quoteCurrencyId.length
        // This is the last index where the whole quote id still fits: 3 for "ETHBTC" and "BTC".
        // The scan runs downward, so the rightmost match wins.
        val rightBound = symbol.length - quoteCurrencyIdLength

        if (leftBound > rightBound) {
            return -1
        }

        // From right to left
        for (i in rightBound downTo leftBound) {
            // Compare quote currency and symbol
            var matches = true
            for (j in 0 until quoteCurrencyIdLength) {
                if (symbol[i + j] != quoteCurrencyId[j]) {
                    matches = false
                    break
                }
            }
            if (matches) {
                return i
            }
        }
        return -1
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order here must match the read order in createFromParcel. The boolean is stored as
     * an int, and the nullable leverage is preceded by a 0/1 presence flag.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(baseCurrencyId)
        parcel.writeString(quoteCurrencyId)
        parcel.writeDouble(quantityIncrement)
        parcel.writeDouble(tickSize)
        parcel.writeString(takeLiquidityRate)
        parcel.writeDouble(provideLiquidityRate)
        parcel.writeString(feeCurrencyId)
        parcel.writeInt(if (marginTrading) 1 else 0)
        if (maxInitialLeverage == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeDouble(maxInitialLeverage)
        }
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<SymbolResponse> =
            object : Parcelable.Creator<SymbolResponse> {
                // Throws on a null quote, take rate or fee string; only the base id may be null.
                override fun createFromParcel(parcel: Parcel) =
                    SymbolResponse(
                        baseCurrencyId = parcel.readString(),
                        quoteCurrencyId = parcel.readString()!!,
                        quantityIncrement = parcel.readDouble(),
                        tickSize = parcel.readDouble(),
                        takeLiquidityRate = parcel.readString()!!,
                        provideLiquidityRate = parcel.readDouble(),
                        feeCurrencyId = parcel.readString()!!,
                        marginTrading = parcel.readInt() != 0,
                        maxInitialLeverage = if (parcel.readInt() == 0) null else parcel.readDouble(),
                    )

                override fun newArray(size: Int): Array<SymbolResponse?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
