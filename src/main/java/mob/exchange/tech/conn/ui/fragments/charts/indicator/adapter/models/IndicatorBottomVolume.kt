/*
 * Holds volume settings for a bottom-placed indicator, namely whether an MA line is shown and its
 * length, and moves them through a Parcel. The read order must mirror writeToParcel: titles,
 * maShow byte, length, selected, active.
 */
package mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models

import android.os.Parcel
import android.os.Parcelable

class IndicatorBottomVolume(
    title: String = "",
    titleFull: String = "",
    var maShow: Boolean = DEFAULT_VOLUME_MA_SHOW,
    var length: Int = DEFAULT_VOLUME_MA_LENGTH
) : Indicator(title, titleFull, false), Parcelable {

    companion object CREATOR : Parcelable.Creator<IndicatorBottomVolume> {
        const val DEFAULT_VOLUME_MA_SHOW = false
        const val DEFAULT_VOLUME_MA_LENGTH = 20

        override fun createFromParcel(parcel: Parcel): IndicatorBottomVolume {
            return IndicatorBottomVolume(parcel)
        }

        override fun newArray(size: Int): Array<IndicatorBottomVolume?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * maShow is a one-byte boolean read before the int length. Swapping these reads would misalign
     * every field after them.
     */
    constructor(parcel: Parcel) : this(
        title = parcel.readString().orEmpty(),
        titleFull = parcel.readString().orEmpty(),
        maShow = parcel.readCustomBoolean(),
        length = parcel.readInt()
    ) {
        selected = parcel.readCustomBoolean()
        active = parcel.readCustomBoolean()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(titleFull)
        parcel.writeCustomBoolean(maShow)
        parcel.writeInt(length)
        parcel.writeCustomBoolean(selected)
        parcel.writeCustomBoolean(active)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * This override does not call super, so only maShow resets to false and length to 20, while
     * titles and flags are kept.
     */
    override fun setToDefault() {
        maShow = DEFAULT_VOLUME_MA_SHOW
        length = DEFAULT_VOLUME_MA_LENGTH
    }
}
