/*
 * Holds the chart period and indicator settings for the symbol detail screens. Both are loaded
 * lazily from PreferencesManager and every change is written back, so choices persist.
 * updateIndicator replaces the slot whose title matches and re-emits the same Indicators object;
 * updatePeriod turns a button label into a Period.
 */
package mob.exchange.tech.conn.ui.fragments.charts.symboldetail

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import mob.exchange.tech.conn.data.storage.prefs.PreferencesManager
import mob.exchange.tech.conn.ui.fragments.charts.indicator.Indicators
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.Indicator
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.IndicatorBottomMACD
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.IndicatorBottomRSI
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.IndicatorBottomVolume
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.IndicatorTopBB
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.IndicatorTopMA

class SymbolDetailViewModel(
    private val prefs: PreferencesManager
) : ViewModel() {

    /**
     * Lazy, so preferences are read on first access rather than when the view model is created.
     */
    private val indicators: MutableLiveData<Indicators> by lazy { MutableLiveData(prefs.indicators) }
    /**
     * An unknown stored label falls back to ONE_DAY. For example, a stored "H4" gives FOUR_HOUR.
     */
    val period: MutableLiveData<Period> by lazy { MutableLiveData(Period.values().find { it.label == prefs.period } ?: Period.ONE_DAY) }

    fun setIndicators(indicators: Indicators) {
        this.indicators.value = indicators
    }

    fun getIndicators(): LiveData<Indicators> {
        return indicators
    }

    /**
     * Slots are matched by title in order, and an indicator whose title matches none changes no
     * slot. The casts assume the indicator fits the slot it matches. A null isTop() counts as
     * bottom. With no Indicators value set, nothing is replaced or saved.
     */
    fun updateIndicator(indicator: Indicator) {
        if (indicator.isTop() == true) {
            indicators.value?.let { inds ->
                if (indicator.title == inds.topMA.title) {
                    inds.topMA = indicator as IndicatorTopMA
                } else if (indicator.title == inds.topEMA.title) {
                    inds.topEMA = indicator as IndicatorTopMA
                } else if (indicator.title == inds.topBB.title) {
                    inds.topBB = indicator as IndicatorTopBB
                }
            }
        } else {
            indicators.value?.let { inds ->
                if (indicator.title == inds.bottomVolume.title) {
                    inds.bottomVolume = indicator as IndicatorBottomVolume
                } else if (indicator.title == inds.bottomMACD.title) {
                    inds.bottomMACD = indicator as IndicatorBottomMACD
                } else if (indicator.title == inds.bottomRSI.title) {
                    inds.bottomRSI = indicator as IndicatorBottomRSI
                }
            }
        }

        indicators.value?.let { inds ->
            prefs.indicators = inds
        }
        // Re-emit the mutated value so observers get notified
        indicators.value = indicators.value
    }

    /**
     * An unknown label becomes ONE_DAY, and the preference always stores the resolved label: "W1"
     * stores "W1", while an unknown label stores "D1".
     */
    fun updatePeriod(label: String) {
        val p = Period.values().find { it.label == label } ?: Period.ONE_DAY
        this.period.value = p
        prefs.period = p.label
    }
}
