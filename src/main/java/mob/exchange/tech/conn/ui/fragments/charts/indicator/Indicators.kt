/*
 * Holds the settings for six chart indicators, three for the top chart and three for the bottom
 * one, as one Parcelable object. By default, volume is the selected bottom indicator, and the EMA
 * entry reuses IndicatorTopMA with its isEMA flag. The parcel constructor reads the fields back in
 * the same order that writeToParcel writes them. Any entry that comes back null is replaced by a
 * fresh default. Display titles come from string resources through fillIndicators, which needs a
 * Context.
 */
package mob.exchange.tech.conn.ui.fragments.charts.indicator

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.IndicatorBottomMACD
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.IndicatorBottomRSI
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.IndicatorBottomVolume
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.IndicatorTopBB
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.IndicatorTopMA

class Indicators() : Parcelable {

    // настройка индикаторов на верхнем графике
    var topMA = IndicatorTopMA()
    /**
     * Uses the same class as topMA, so only the isEMA flag tells the two apart.
     */
    var topEMA = IndicatorTopMA(isEMA = true)
    var topBB = IndicatorTopBB()

    // настройка индикаторов на нижнем графике
    var bottomVolume: IndicatorBottomVolume
    var bottomMACD = IndicatorBottomMACD()
    var bottomRSI = IndicatorBottomRSI()

    /**
     * Runs inside this(), before the parcel constructor body, so a restored object takes
     * bottomVolume from the parcel instead of this default.
     */
    init {
        bottomVolume = IndicatorBottomVolume()
        bottomVolume.selected = true // индикатор объема выбран по умолчанию
    }

    /**
     * Read order must match writeToParcel exactly. A null bottomVolume falls back to a new
     * IndicatorBottomVolume, and this path does not set selected on it.
     */
    constructor(parcel: Parcel) : this() {
        topMA = parcel.readParcelable(IndicatorTopMA::class.java.classLoader) ?: IndicatorTopMA()
        topEMA = parcel.readParcelable(IndicatorTopMA::class.java.classLoader) ?: IndicatorTopMA(isEMA = true)
        topBB = parcel.readParcelable(IndicatorTopBB::class.java.classLoader) ?: IndicatorTopBB()
        bottomVolume = parcel.readParcelable(IndicatorBottomVolume::class.java.classLoader) ?: IndicatorBottomVolume()
        bottomMACD = parcel.readParcelable(IndicatorBottomMACD::class.java.classLoader) ?: IndicatorBottomMACD()
        bottomRSI = parcel.readParcelable(IndicatorBottomRSI::class.java.classLoader) ?: IndicatorBottomRSI()
    }

    /**
     * The field order here defines the parcel layout that the parcel constructor depends on.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(topMA, flags)
        parcel.writeParcelable(topEMA, flags)
        parcel.writeParcelable(topBB, flags)
        parcel.writeParcelable(bottomVolume, flags)
        parcel.writeParcelable(bottomMACD, flags)
        parcel.writeParcelable(bottomRSI, flags)
    }

    override fun describeContents(): Int {
        // No file descriptors are held, so no content flags are set.
        return 0
    }

    /**
     * Overwrites title and titleFull on all six indicators with localized strings for the given
     * context.
     */
    fun fillIndicators(context: Context) {
        topMA.title = context.getString(R.string.indicators_top_ma_title)
        topMA.titleFull = context.getString(R.string.indicators_top_ma_title_full)
        topEMA.title = context.getString(R.string.indicators_top_ema_title)
        topEMA.titleFull = context.getString(R.string.indicators_top_ema_title_full)
        topBB.title = context.getString(R.string.indicators_top_bb_title)
        topBB.titleFull = context.getString(R.string.indicators_top_bb_title_full)
        bottomVolume.title = context.getString(R.string.indicators_bottom_volume_title)
        bottomVolume.titleFull = context.getString(R.string.indicators_bottom_volume_title_full)
        bottomMACD.title = context.getString(R.string.indicators_bottom_macd_title)
        bottomMACD.titleFull = context.getString(R.string.indicators_bottom_macd_title_full)
        bottomRSI.title = context.getString(R.string.indicators_bottom_rsi_title)
        bottomRSI.titleFull = context.getString(R.string.indicators_bottom_rsi_title_full)
    }

    /**
     * The companion is named CREATOR so that Android finds the static CREATOR field it needs to
     * rebuild Indicators from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<Indicators> {
        override fun createFromParcel(parcel: Parcel): Indicators {
            return Indicators(parcel)
        }

        /**
         * Array slots start as null and are filled by the caller.
         */
        override fun newArray(size: Int): Array<Indicators?> {
            return arrayOfNulls(size)
        }
    }
}
