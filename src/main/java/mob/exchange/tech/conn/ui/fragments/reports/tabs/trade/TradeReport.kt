/*
 * Holds one trade report row as an immutable value that Android can pass through a Parcel.
 * writeToParcel writes the fields in declaration order, and Creator.createFromParcel reads them
 * back in that same order, so the two must change together. CREATOR hands that Creator to the
 * framework.
 */
package mob.exchange.tech.conn.ui.fragments.reports.tabs.trade

import android.os.Parcel
import android.os.Parcelable
import mob.exchange.tech.conn.data.network.sockets.dto.response.order.Order

data class TradeReport(
    val id: String = "",
    val orderId: String = "",
    val clientOrderId: String = "",
    val symbol: String = "",
    val baseCurrency: String = "",
    val quoteCurrency: String = "",
    val price: String = "",
    val volume: String = "",
    val pnl: String = "",
    val side: Order.Side = Order.Side.SELL,
    val fee: String = "",
    val timestamp: Long = 0,
    val date: String = "",
    val isMargin: Boolean = false,
    val isProgress: Boolean = false,
    val isError: Boolean = false,
) : Parcelable {

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeString(orderId)
        out.writeString(clientOrderId)
        out.writeString(symbol)
        out.writeString(baseCurrency)
        out.writeString(quoteCurrency)
        out.writeString(price)
        out.writeString(volume)
        out.writeString(pnl)
        // Side is stored by its constant name, so renaming an Order.Side constant makes valueOf
        // throw when reading.
        out.writeString(side.name)
        out.writeString(fee)
        out.writeLong(timestamp)
        out.writeString(date)
        // Booleans travel as ints, 1 for true and 0 for false.
        out.writeInt(if (isMargin) 1 else 0)
        out.writeInt(if (isProgress) 1 else 0)
        out.writeInt(if (isError) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<TradeReport> {
        override fun createFromParcel(parcel: Parcel): TradeReport {
            // Arguments are positional and must follow the writeToParcel order; each string is
            // asserted non-null, which holds because every written String field is non-nullable.
            return TradeReport(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                Order.Side.valueOf(parcel.readString()!!),
                parcel.readString()!!,
                parcel.readLong(),
                parcel.readString()!!,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
            )
        }

        /**
         * Returns an array of the requested size filled with nulls, for the framework to populate.
         */
        override fun newArray(size: Int): Array<TradeReport?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TradeReport> = Creator()
    }
}
