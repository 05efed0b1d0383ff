/*
 * Holds a single RSI length for a bottom-placed indicator and moves it through a Parcel. Fields
 * are read back in the order they are written: the two titles, the length, then the selected and
 * active bytes.
 */
package mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models

import android.os.Parcel
import android.os.Parcelable

class IndicatorBottomRSI(
    title: String = "",
    titleFull: String = "",
    var lengthFast: Int = DEFAULT_RSI_LENGTH_FAST
) : Indicator(title, titleFull, false), Parcelable {

    companion object CREATOR : Parcelable.Creator<IndicatorBottomRSI> {
        const val DEFAULT_RSI_LENGTH_FAST = 9

        override fun createFromParcel(parcel: Parcel): IndicatorBottomRSI {
            return IndicatorBottomRSI(parcel)
        }

        override fun newArray(size: Int): Array<IndicatorBottomRSI?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * The titles fall back to an empty string when the Parcel holds null. The flags are read last,
     * matching writeToParcel.
     */
    constructor(parcel: Parcel) : this(
        title = parcel.readString().orEmpty(),
        titleFull = parcel.readString().orEmpty(),
        lengthFast = parcel.readInt()
    ) {
        selected = parcel.readCustomBoolean()
        active = parcel.readCustomBoolean()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(titleFull)
        parcel.writeInt(lengthFast)
        parcel.writeCustomBoolean(selected)
        parcel.writeCustomBoolean(active)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * This override skips super, so only the length returns to 9, while titles and flags are kept.
     */
    override fun setToDefault() {
        lengthFast = DEFAULT_RSI_LENGTH_FAST
    }
}
