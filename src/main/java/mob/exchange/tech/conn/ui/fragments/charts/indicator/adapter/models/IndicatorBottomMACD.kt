/*
 * Holds MACD settings for a bottom-placed indicator and moves them through a Parcel. The Parcel
 * constructor must read fields in the order writeToParcel writes them: titles, fast, slow, source
 * ordinal, signal, then the selected and active bytes.
 */
package mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models

import android.os.Parcel
import android.os.Parcelable
import mob.exchange.tech.conn.ui.fragments.charts.indicator.SourceType

class IndicatorBottomMACD(
    title: String = "",
    titleFull: String = "",
    var lengthFast: Int = DEFAULT_MACD_LENGTH_FAST,
    var lengthSlow: Int = DEFAULT_MACD_LENGTH_SLOW,
    var sourceType: SourceType = DEFAULT_MACD_SOURCE,
    var lengthSignal: Int = DEFAULT_MACD_LENGTH_SIGNAL
) : Indicator(title, titleFull, false), Parcelable {

    companion object CREATOR : Parcelable.Creator<IndicatorBottomMACD> {
        /**
         * This is a val, not a const, because an enum entry is not a compile-time constant.
         */
        val DEFAULT_MACD_SOURCE = SourceType.OPEN
        const val DEFAULT_MACD_LENGTH_FAST = 12
        const val DEFAULT_MACD_LENGTH_SLOW = 26
        const val DEFAULT_MACD_LENGTH_SIGNAL = 9

        override fun createFromParcel(parcel: Parcel): IndicatorBottomMACD {
            return IndicatorBottomMACD(parcel)
        }

        override fun newArray(size: Int): Array<IndicatorBottomMACD?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * The selected and active flags are read in the body because they are not constructor
     * parameters, and they still come after signal.
     */
    constructor(parcel: Parcel) : this(
        title = parcel.readString().orEmpty(),
        titleFull = parcel.readString().orEmpty(),
        lengthFast = parcel.readInt(),
        lengthSlow = parcel.readInt(),
        sourceType = SourceType.values()[parcel.readInt()],
        lengthSignal = parcel.readInt()
    ) {
        selected = parcel.readCustomBoolean()
        active = parcel.readCustomBoolean()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(titleFull)
        parcel.writeInt(lengthFast)
        parcel.writeInt(lengthSlow)
        // The source is stored by ordinal, so reordering SourceType entries changes how saved data
        // decodes. An index past the end throws on read.
        parcel.writeInt(sourceType.ordinal)
        parcel.writeInt(lengthSignal)
        parcel.writeCustomBoolean(selected)
        parcel.writeCustomBoolean(active)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * This override skips super, so titles and flags survive. Only fast, slow, signal and source
     * reset, to 12, 26, 9 and OPEN.
     */
    override fun setToDefault() {
        lengthFast = DEFAULT_MACD_LENGTH_FAST
        lengthSlow = DEFAULT_MACD_LENGTH_SLOW
        sourceType = DEFAULT_MACD_SOURCE
        lengthSignal = DEFAULT_MACD_LENGTH_SIGNAL
    }
}
