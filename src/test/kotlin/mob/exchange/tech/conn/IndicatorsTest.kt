package mob.exchange.tech.conn

import android.app.Application
import com.github.mikephil.charting.data.CandleDataSet
import com.github.mikephil.charting.data.CandleEntry
import com.github.mikephil.charting.data.LineDataSet
import mob.exchange.tech.conn.domain.interactors.chart.indicator.BBCalculator
import mob.exchange.tech.conn.domain.interactors.chart.indicator.EMACalculator
import mob.exchange.tech.conn.domain.interactors.chart.indicator.MACDCalculator
import mob.exchange.tech.conn.domain.interactors.chart.indicator.MACalculator
import mob.exchange.tech.conn.domain.interactors.chart.indicator.dataprovider.CandleSourceDataProvider
import mob.exchange.tech.conn.domain.interactors.chart.indicator.rsi.RSICalculator
import mob.exchange.tech.conn.ui.fragments.charts.charts.ColoredBarDataSet
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.IndicatorBottomMACD
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.IndicatorBottomRSI
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.IndicatorTopBB
import mob.exchange.tech.conn.ui.fragments.charts.indicator.adapter.models.IndicatorTopMA
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The chart indicators' own computations, against values worked out by hand. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class IndicatorsTest {

    /** Candles at x = 0, 1, … whose open and close are both the given value. */
    private fun candles(vararg v: Float) = CandleDataSet(v.mapIndexed { i, c -> CandleEntry(i.toFloat(), c + 1, c - 1, c, c) }, "")

    /**
     * The y values in entry order.
     */
    private fun ys(set: LineDataSet) = set.values.map { it.y }.toFloatArray()

    @Test
    fun `moving average, EMA and Bollinger bands`() {
        val input = candles(1f, 2f, 3f, 4f, 5f)
        val ma = LineDataSet(ArrayList(), "MA")
        val ema = LineDataSet(ArrayList(), "EMA")
        val length3 = IndicatorTopMA(length = 3)
        MACalculator(input, ma).apply { setProvider(CandleSourceDataProvider()); setIndicator(length3); calculate() }
        // MA of length 3 starts at the third candle: (1 + 2 + 3) / 3 = 2, then 3, then 4.
        assertArrayEquals(floatArrayOf(2f, 3f, 4f), ys(ma), 1e-6f)
        // k = 2 / (3 + 1); the first MA seeds a step at its own candle: 2 + (3 - 2) * 0.5, then 2.5 + (4 - 2.5) * 0.5, …
        EMACalculator(input, ma, ema).apply { setProvider(CandleSourceDataProvider()); setIndicator(length3); calculate() }
        assertArrayEquals(floatArrayOf(2.5f, 3.25f, 4.125f), ys(ema), 1e-6f)
        // Closes 1..5, length 3, mult 2: centre 2, 3, 4; population deviation sqrt(2/3).
        val bb = arrayOf(LineDataSet(ArrayList(), ""), LineDataSet(ArrayList(), ""), LineDataSet(ArrayList(), ""))
        BBCalculator(input, bb).apply { setIndicator(IndicatorTopBB(length = 3, mult = 2)); calculate() }
        // Closes 1, 2, 3 around 2 give variance (1 + 0 + 1) / 3 = 2/3, so d = 2 · 0.8165 ≈ 1.633.
        val d = 2 * Math.sqrt(2.0 / 3).toFloat()
        // bb[1] is the upper band and bb[2] the lower one.
        assertArrayEquals(floatArrayOf(2f + d, 3f + d, 4f + d), ys(bb[1]), 1e-5f)
        assertArrayEquals(floatArrayOf(2f - d, 3f - d, 4f - d), ys(bb[2]), 1e-5f)
    }

    @Test
    fun `RSI by hand, and the live last candle's RSI follows its updates`() {
        // Closes 1, 2, 3, 2, 4 with length 2 (smoothing 1/2): seed gain 1/2, loss 0; then
        // gain .75 loss 0 → rs 100; gain .375 loss .5 → rs .75; gain 1.1875 loss .25 → rs 4.75.
        val expected = floatArrayOf(100 - 100 / 101f, 100 - 100 / 1.75f, 100 - 100 / 5.75f)
        val full = LineDataSet(ArrayList(), "")
        RSICalculator(candles(1f, 2f, 3f, 2f, 4f), full).apply { setIndicator(IndicatorBottomRSI(lengthFast = 2)); calculate() }
        assertArrayEquals(expected, ys(full), 1e-4f)

        // The same candles as a live chart gets them: the fourth first closes at 5, is updated twice to 2, then the fifth comes.
        val live = candles(1f, 2f, 3f)
        val rsi = LineDataSet(ArrayList(), "")
        val calc = RSICalculator(live, rsi).apply { setIndicator(IndicatorBottomRSI(lengthFast = 2)); calculate() }
        // The fourth candle, x = 3, arrives first with close 5.
        live.addEntry(CandleEntry(3f, 6f, 4f, 5f, 5f)); calc.addNewCandle()
        for (close in listOf(3f, 2f)) {
            // The live candle is replaced in place at the same x, as a chart update does.
            live.removeLast(); live.addEntry(CandleEntry(3f, close + 1, close - 1, close, close)); calc.updateLastCandle()
        }
        live.addEntry(CandleEntry(4f, 5f, 3f, 4f, 4f)); calc.addNewCandle()
        // Equal to the full computation, so the discarded closes 5 and 3 leave no trace.
        assertArrayEquals(expected, ys(rsi), 1e-4f)
    }

    @Test
    fun `MACD of a live chart equals the MACD of the final candles, after its last candle changes and after its settings change`() {
        val settings = IndicatorBottomMACD(lengthFast = 2, lengthSlow = 3, lengthSignal = 2)
        // Differs from settings only in the slow length.
        val other = IndicatorBottomMACD(lengthFast = 2, lengthSlow = 4, lengthSignal = 2)
        /** Candles fed one by one as a live chart gets them, the last one's close then becomes [update]; the MACD, signal and histogram. */
        fun live(closes: List<Float>, update: Float? = null, macd: IndicatorBottomMACD = settings, then: IndicatorBottomMACD? = null): List<List<Float>> {
            // Starts empty, so candles come only through addNewCandle.
            val input = candles()
            val sets = listOf(LineDataSet(ArrayList(), ""), LineDataSet(ArrayList(), ""), ColoredBarDataSet(ArrayList(), ""))
            val calc = MACDCalculator(input, sets[0] as LineDataSet, sets[1] as LineDataSet, sets[2] as ColoredBarDataSet).apply { setIndicator(macd) }
            for ((i, c) in closes.withIndex()) {
                input.addEntry(CandleEntry(i.toFloat(), c + 1, c - 1, c, c)); calc.addNewCandle()
            }
            update?.let { c -> input.removeLast(); input.addEntry(CandleEntry(closes.lastIndex.toFloat(), c + 1, c - 1, c, c)); calc.updateLastCandle() }
            then?.let { calc.setIndicator(it); calc.calculate() } // as the chart does when the settings change
            return sets.map { set -> set.values.map { it.y } }
        }
        val closes = listOf(1f, 2f, 4f, 6f, 5f, 7f)
        // The signal starts at the fourth candle, so an update there hits its seed.
        assertEquals(live(closes.take(4)), live(closes.take(3) + 3f, update = 6f))
        // Recalculating after a settings change must equal feeding every candle with the new
        // settings from the start.
        assertEquals(live(closes, macd = other), live(closes, then = other))
    }
}
