/*
 * A network entry with a display name and a code that can be passed in a Bundle as a Parcelable.
 * Fields are written and read back in the same order.
 */
package mob.exchange.tech.conn.ui.dialogs

import android.os.Parcel
import android.os.Parcelable

data class NetworkItem(val network: String, val networkCode: String) : Parcelable {
    override fun describeContents(): Int = 0
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The write order must match the read order in createFromParcel.
        parcel.writeString(network)
        parcel.writeString(networkCode)
    }

    class Creator : Parcelable.Creator<NetworkItem> {
        override fun createFromParcel(parcel: Parcel): NetworkItem {
            // Reads name then code; a null string in the parcel throws instead of producing an
            // item.
            return NetworkItem(parcel.readString()!!, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<NetworkItem?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NetworkItem> = Creator()
    }
}
