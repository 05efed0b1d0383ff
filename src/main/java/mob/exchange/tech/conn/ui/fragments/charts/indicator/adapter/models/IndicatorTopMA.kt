/*
 * Holds the editable settings of one top indicator (the isEMA flag, length, source and offset) and
 * moves them through a Parcel together with the selected and active flags. The Parcel constructor
 * mirrors writeToParcel field for field, so any change to one order must be made in the other as
 * well.
 */
package mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models

import android.os.Parcel
import android.os.Parcelable

import mob.exchange.tech.conn.ui.fragments.charts.indicator.SourceType

class IndicatorTopMA(
    title: String = "",
    titleFull: String = "",
    var isEMA: Boolean = false,
    var length: Int = DEFAULT_MA_LENGTH,
    var sourceType: SourceType = DEFAULT_MA_SOURCE,
    var offset: Int = DEFAULT_MA_OFFSET,
): Indicator(title, titleFull, true), Parcelable {

    companion object CREATOR : Parcelable.Creator<IndicatorTopMA> {
        override fun createFromParcel(parcel: Parcel): IndicatorTopMA {
            return IndicatorTopMA(parcel)
        }

        override fun newArray(size: Int): Array<IndicatorTopMA?> {
            return arrayOfNulls(size)
        }

        val DEFAULT_MA_SOURCE = SourceType.OPEN
        const val DEFAULT_MA_LENGTH = 9
        const val DEFAULT_MA_OFFSET = 0
    }

    /**
     * The source is read back as an enum ordinal, so reordering or inserting SourceType constants
     * changes which value an existing Parcel maps to, and an ordinal outside the range throws.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        readCustomBoolean(parcel),
        parcel.readInt(),
        SourceType.values()[parcel.readInt()],
        parcel.readInt()
    ) {
        selected = readCustomBoolean(parcel)
        active = readCustomBoolean(parcel)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title);
        parcel.writeString(titleFull);
        writeCustomBoolean(parcel, isEMA)
        parcel.writeInt(length);
        parcel.writeInt(sourceType.ordinal);
        parcel.writeInt(offset);
        writeCustomBoolean(parcel, selected)
        writeCustomBoolean(parcel, active)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The isEMA flag, the titles and the selected and active flags are left as they are; only
     * length, offset and source return to their defaults.
     */
    override fun setToDefault() {
        this.length = DEFAULT_MA_LENGTH
        this.offset = DEFAULT_MA_OFFSET
        this.sourceType = DEFAULT_MA_SOURCE
    }
}
