/*
 * Carries one margin position's figures as strings, plus its ConfigResponse, across Android
 * components as a Parcelable. writeToParcel writes the fields in a fixed order, and the Parcel
 * constructor, reached through CREATOR, reads them back in that same order. positionType is stored
 * by enum name and restored as stored, not recomputed from quantity.
 */
package mob.exchange.tech.conn.domain.models.margin

import android.os.Parcel
import android.os.Parcelable
import mob.exchange.tech.conn.data.network.rest.dto.ConfigResponse

/**
 * The positionType default parses quantity, so a non-numeric quantity throws
 * NumberFormatException. A zero quantity yields SHORT; for example "2" gives LONG and "0" or
 * "-0.5" gives SHORT.
 */
data class MarginPositionFull(
    val id: String,
    val symbol: String,
    val config: ConfigResponse,
    val baseCurrency: String,
    val quoteCurrency: String,
    val leverage: String,
    val marginBalance: String,
    val quantity: String,
    val pnl: String,
    val unrPnl: String,
    val unrPnlChangePercent: String,
    val risk: String,
    val priceEntry: String,
    val priceMarginCall: String,
    val priceLiquidation: String,
    val createdAt: String,
    val updatedAt: String,
    // A positive quantity means a long position, otherwise short
    val positionType: PositionType = if (quantity.toDouble() > 0) PositionType.LONG else PositionType.SHORT
) : Parcelable {
    enum class PositionType {SHORT, LONG}

    /**
     * Reads must mirror writeToParcel field for field, and any null string fails at the !! check.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        ConfigResponse.CREATOR.createFromParcel(parcel),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        PositionType.valueOf(parcel.readString()!!)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            writeString(id)
            writeString(symbol)
            // config is written inline with no presence marker, matching the direct
            // ConfigResponse.CREATOR read in the constructor.
            config.writeToParcel(this, flags)
            writeString(baseCurrency)
            writeString(quoteCurrency)
            writeString(leverage)
            writeString(marginBalance)
            writeString(quantity)
            writeString(pnl)
            writeString(unrPnl)
            writeString(unrPnlChangePercent)
            writeString(risk)
            writeString(priceEntry)
            writeString(priceMarginCall)
            writeString(priceLiquidation)
            writeString(createdAt)
            writeString(updatedAt)
            // Paired with PositionType.valueOf on read, which throws on an unknown name.
            writeString(positionType.name)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android locates the creator through this companion named CREATOR.
     */
    companion object CREATOR : Parcelable.Creator<MarginPositionFull> {
        override fun createFromParcel(parcel: Parcel): MarginPositionFull {
            return MarginPositionFull(parcel)
        }

        override fun newArray(size: Int): Array<MarginPositionFull?> {
            return arrayOfNulls(size)
        }
    }
}
