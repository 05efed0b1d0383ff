/*
 * Holds the editable length and mult settings of one top indicator and carries them, with the
 * selected and active flags, through a Parcel so the object can pass between Android components.
 * The Parcel constructor must read in exactly the order writeToParcel writes: title, titleFull,
 * length, mult, selected, active.
 */
package mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models

import android.os.Parcel
import android.os.Parcelable

class IndicatorTopBB(
    title: String = "",
    titleFull: String = "",
    var length: Int = DEFAULT_BB_LENGTH,
    var mult: Int = DEFAULT_BB_MULT,
): Indicator(title, titleFull, true), Parcelable {

    companion object CREATOR: Parcelable.Creator<IndicatorTopBB> {
        override fun createFromParcel(parcel: Parcel): IndicatorTopBB {
            return IndicatorTopBB(parcel)
        }

        override fun newArray(size: Int): Array<IndicatorTopBB?> {
            return arrayOfNulls(size)
        }

        const val DEFAULT_BB_LENGTH = 20
        const val DEFAULT_BB_MULT = 2
    }

    /**
     * The flags are assigned after the primary constructor runs because it has no selected or
     * active parameters.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readInt()
    ) {
        selected = readCustomBoolean(parcel)
        active = readCustomBoolean(parcel)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title);
        parcel.writeString(titleFull);
        parcel.writeInt(length);
        parcel.writeInt(mult);
        writeCustomBoolean(parcel, selected)
        writeCustomBoolean(parcel, active)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Only length and mult are reset; the titles and the selected and active flags keep their
     * current values.
     */
    override fun setToDefault() {
        this.length = DEFAULT_BB_LENGTH
        this.mult = DEFAULT_BB_MULT
    }
}
