/*
 * Holds the chart's indicator setup and the selected bottom chart, and carries them through a
 * Parcel. The parcel constructor must read in the same order writeToParcel writes: six indicator
 * parcelables, then the bottom chart ordinal. A parcelable that reads back as null is replaced
 * with a new default instance. By default, volume is both the selected bottom indicator and the
 * current bottom chart.
 */
package mob.exchange.tech.conn.ui.fragments.charts.charts

import android.os.Parcel
import android.os.Parcelable
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.IndicatorBottomMACD
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.IndicatorBottomRSI
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.IndicatorBottomVolume
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.IndicatorTopBB
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.IndicatorTopMA

class ChartSettings() : Parcelable {
    var topMA: IndicatorTopMA = IndicatorTopMA()
    var topEMA: IndicatorTopMA = IndicatorTopMA(isEMA = true)
    var topBB: IndicatorTopBB = IndicatorTopBB()
    /**
     * Preselected to match currentBottomChart starting as VOLUME.
     */
    var bottomVOL: IndicatorBottomVolume = IndicatorBottomVolume().apply { selected = true }
    var bottomMACD: IndicatorBottomMACD = IndicatorBottomMACD()
    var bottomRSI: IndicatorBottomRSI = IndicatorBottomRSI()
    var currentBottomChart: BottomChart = BottomChart.VOLUME

    constructor(parcel: Parcel) : this() {
        topMA = parcel.readParcelable(IndicatorTopMA::class.java.classLoader) ?: IndicatorTopMA()
        // A null read yields an EMA flagged instance, matching the default field.
        topEMA = parcel.readParcelable(IndicatorTopMA::class.java.classLoader) ?: IndicatorTopMA(isEMA = true)
        topBB = parcel.readParcelable(IndicatorTopBB::class.java.classLoader) ?: IndicatorTopBB()
        // A null read gives an unselected volume indicator, unlike the field default above.
        bottomVOL = parcel.readParcelable(IndicatorBottomVolume::class.java.classLoader) ?: IndicatorBottomVolume()
        bottomMACD = parcel.readParcelable(IndicatorBottomMACD::class.java.classLoader) ?: IndicatorBottomMACD()
        bottomRSI = parcel.readParcelable(IndicatorBottomRSI::class.java.classLoader) ?: IndicatorBottomRSI()
        // Maps the stored ordinal back to the enum. Any int outside the enum's range throws here.
        currentBottomChart = BottomChart.values()[parcel.readInt()]
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(topMA, flags)
        parcel.writeParcelable(topEMA, flags)
        parcel.writeParcelable(topBB, flags)
        parcel.writeParcelable(bottomVOL, flags)
        parcel.writeParcelable(bottomMACD, flags)
        parcel.writeParcelable(bottomRSI, flags)
        parcel.writeInt(currentBottomChart.ordinal)
    }

    override fun describeContents(): Int {
        // Zero declares that the parcel holds no file descriptors.
        return 0
    }

    /**
     * Android looks up the static CREATOR field to rebuild instances, so the companion needs this
     * name.
     */
    companion object CREATOR : Parcelable.Creator<ChartSettings> {
        override fun createFromParcel(parcel: Parcel): ChartSettings {
            return ChartSettings(parcel)
        }

        override fun newArray(size: Int): Array<ChartSettings?> {
            return arrayOfNulls(size)
        }
    }
}
