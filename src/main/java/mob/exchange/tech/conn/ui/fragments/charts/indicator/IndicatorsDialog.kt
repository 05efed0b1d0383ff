/*
 * Shows a bottom sheet with the chart indicators, filled from a listener kept in the companion
 * object, and sends analytics about the selected indicators when its view is torn down.
 * onCreateView builds the adapter from the listener's indicators and forwards edit and
 * active-change callbacks back to that listener. onViewCreated attaches the adapter to the list
 * and wires the close button, and onStart stretches the sheet to full height. The listener must be
 * set before the view is created, because onDestroyView notifies it and then clears it, so each
 * opening needs it set again.
 */
package mob.exchange.tech.conn.ui.fragments.charts.indicator

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageButton
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlin.Pair
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.IndicatorsAdapter
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.Indicator
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.IndicatorBottomMACD
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.IndicatorBottomRSI
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.IndicatorBottomVolume
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.IndicatorTopBB
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.IndicatorTopMA
import mob.exchange.tech.conn.utils.AnalyticsManager

class IndicatorsDialog : BottomSheetDialogFragment() {

    private lateinit var indicatorsAdapter: IndicatorsAdapter

    /**
     * Callbacks the host supplies: getIndicators gives the list to show, and the others receive
     * the user's edits, active-indicator changes and close requests.
     */
    interface IndicatorFragment {
        fun getIndicators(): Indicators?
        fun closeIndicatorFragment()
        fun indicatorFragmentIsClosed()
        fun updateIndicator(indicator: Indicator)
        fun activeIndicatorIsChanged(indicator: Indicator)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val context: Context = requireContext()

        indicatorsAdapter = IndicatorsAdapter(context)

        // If no listener is set or it returns null, the adapter stays empty and no callbacks are
        // forwarded, but the layout still inflates.
        indicatorFragmentListener?.getIndicators()
            ?.let {
                indicatorsAdapter.setIndicators(it)
                indicatorsAdapter.setUpdateIndicatorListener { indicator ->
                    indicatorFragmentListener?.updateIndicator(indicator)
                }
                indicatorsAdapter.setActiveIndicatorIsChanged { indicator ->
                    indicatorFragmentListener?.activeIndicatorIsChanged(indicator)
                }
            }

        return inflater.inflate(R.layout.dialog_indicators, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        requireView().findViewById<RecyclerView>(R.id.rv_indicators)?.let {
            // With no item animator, list updates redraw at once without change animations.
            it.itemAnimator = null
            it.adapter = indicatorsAdapter.adapter
        }

        requireView().findViewById<AppCompatImageButton>(R.id.btn_close).setOnClickListener {
            // The button only asks the listener to close; the dialog does not dismiss itself here.
            indicatorFragmentListener?.closeIndicatorFragment()
        }
    }

    override fun onStart() {
        super.onStart()

        // Setting the sheet container to MATCH_PARENT lets the bottom sheet take the full height.
        dialog?.findViewById<View>(R.id.design_bottom_sheet)?.layoutParams?.height =
            ViewGroup.LayoutParams.MATCH_PARENT

        // Posted so it runs after layout, when measuredHeight is known; the peek height then
        // equals the content height, so the sheet opens showing all of it. If the view is gone by
        // then, the peek height falls back to 0.
        view?.post {
            val parent = view?.parent as? View
            val params = parent?.layoutParams as? CoordinatorLayout.LayoutParams
            val maTrgetBehavior = params?.behavior as? BottomSheetBehavior<*>
            maTrgetBehavior?.peekHeight = view?.measuredHeight ?: 0
        }
    }

    override fun onDestroyView() {
        // The order matters: the listener hears of the close before it is cleared, and sendMetric
        // still reads the selection from indicatorsAdapter. After this, the listener stays null
        // until set again.
        indicatorFragmentListener?.indicatorFragmentIsClosed()
        indicatorFragmentListener = null
        sendMetric()
        super.onDestroyView()
    }

    private fun sendMetric() {
        val selectedIndicators = indicatorsAdapter.getSelectedIndicators()
        val metrics = mutableListOf<Pair<String, String>>()
        // Each selected indicator adds one name and details pair and sends its own
        // SymbolDetailIndicatorSelected event from that pair; an unmatched indicator type gives an
        // empty name and empty details.
        for (it in selectedIndicators) {
            when (it) {
                is IndicatorTopMA -> {
                    metrics.add(
                        Pair(
                            first = if (it.isEMA) "EMA" else "MA",
                            second = "Fast: ${it.length}, Source: ${it.sourceType}, Offset: ${it.offset}"
                        )
                    )
                }

                is IndicatorTopBB -> {
                    metrics.add(
                        Pair(
                            first = "BB",
                            second = "Length: ${it.length}, Mult: ${it.mult}"
                        )
                    )
                }

                is IndicatorBottomVolume -> {
                    metrics.add(
                        Pair(
                            first = "VOL",
                            second = "MAShow: ${it.maShow}, Length: ${it.length}"
                        )
                    )
                }

                is IndicatorBottomMACD -> {
                    metrics.add(
                        Pair(
                            first = "MACD",
                            second = "Fast: ${it.lengthFast}, Slow: ${it.lengthSlow}, Source: ${it.sourceType}, Signal: ${it.lengthSignal}"
                        )
                    )
                }

                is IndicatorBottomRSI -> {
                    metrics.add(
                        Pair(
                            first = "RSI",
                            second = "Fast: ${it.lengthFast}"
                        )
                    )
                }

                else -> {
                    metrics.add(
                        Pair(
                            first = "",
                            second = ""
                        )
                    )
                }
            }
            AnalyticsManager.sendEvent(
                AnalyticsManager.Event.SymbolDetailIndicatorSelected,
                metrics.last().first,
                metrics.last().second
            )
        }
        // Joins every pair as "{name - details}, ", for example "{RSI - Fast: 14}, {BB - Length:
        // 20, Mult: 2}, ", trailing separator included. The result goes out as one
        // SymbolDetailIndicatorsAll event, which is sent even when nothing is selected.
        val metricText = StringBuilder()
        metrics.forEach {
            metricText.append("{${it.first} - ${it.second}}, ")
        }
        AnalyticsManager.sendEvent(
            AnalyticsManager.Event.SymbolDetailIndicatorsAll,
            metricText.toString()
        )
    }

    /**
     * The listener is static, so all dialog instances share it; the JvmName gives Java callers a
     * setter name that differs from the property's own setter.
     */
    companion object {
        @JvmName("setIndicatorFragmentListenerFn") fun setIndicatorFragmentListener(value: IndicatorFragment?) { indicatorFragmentListener = value }
        var indicatorFragmentListener: IndicatorFragment? = null
    }
}
