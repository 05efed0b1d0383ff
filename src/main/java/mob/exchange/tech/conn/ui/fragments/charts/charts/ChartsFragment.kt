/*
 * Abstract base for chart screens: it receives candle batches from the presenter through ChartView
 * and passes them to the subclass drawing hooks. While the fragment is hidden or paused, batches
 * are buffered in tmpData. The next visible update, or a call to updateChartWithTempValues,
 * applies the buffer first. When hasXData is false, a batch goes to addChartData and ends the
 * loading indicator; otherwise it goes to updateChartData. onViewCreated hands the symbol to the
 * presenter, onResume builds the chart and binds the presenter, and onDestroy unbinds it.
 */
package mob.exchange.tech.conn.ui.fragments.charts.charts

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.network.sockets.dto.response.candle.ChartData
import mob.exchange.tech.conn.domain.models.common.TAG
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.charts.presenters.detail.ChartPresenter
import mob.exchange.tech.conn.ui.views.detail.ChartView
import mob.exchange.tech.conn.utils.AnalyticTimeChecker
import mob.exchange.tech.conn.utils.AnalyticsManager

abstract class ChartsFragment : BaseFragmentNavigation(), ChartView {

    abstract var presenter: ChartPresenter<ChartView>

    // true между onPause и onResume: пока стоит пауза, поступающие данные копятся в tmpData
    var isPaused: Boolean = false

    /**
     * Loader visibility changes are posted here, so the ProgressBar is only touched on the main
     * thread, whichever thread calls showLoading or hideLoading.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Shared by parseDate and formatString; it works in UTC only after onViewCreated sets the
     * zone, and in the default zone before that.
     */
    private val dateFormat = SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        Locale.getDefault()
    ) //SimpleDateFormat для преобразования даты в строку
    /**
     * Batches collected while hidden or paused; onVisibilityChanged empties it, so anything
     * buffered at a visibility change is dropped.
     */
    var tmpData = mutableListOf<ChartData>()
    abstract fun hasXData(): Boolean
    abstract fun addChartData(data: List<ChartData>)
    abstract fun updateChartData(data: List<ChartData>)

    /**
     * Timing starts in onViewCreated and showLoading, and hideLoading sends the elapsed time as
     * the TimeLoadCharts event.
     */
    private val analyticTimeChecker = AnalyticTimeChecker()

    /**
     * Функция обработки поступающих данных, отобразить данные если фрагмент видимый и
     * не на паузе, иначе - скопировать данные в tmpData
     */
    override fun updateChart(data: List<ChartData>) {
        // Both conditions are needed: a visible but paused fragment still buffers.
        if (fragmentIsVisible && !isPaused) {
            addOrUpdateChartData(data)
        } else {
            tmpData.addAll(data)
        }
    }

    override fun showError(msg: String) {
        Log.d("Chart", msg)
    }

    override fun showLoading() {
        handler.post {
            view?.findViewById<ProgressBar>(R.id.loader)?.visibility = View.VISIBLE
        }
        analyticTimeChecker.startTrackingTimeForAnalytics()
    }

    override fun hideLoading() {
        handler.post {
            view?.findViewById<ProgressBar>(R.id.loader)?.visibility = View.GONE
        }
        // Runs on the calling thread, right away, not on the posted handler task.
        analyticTimeChecker.checkTimeAndSendEventToAnalytics(event = AnalyticsManager.Event.TimeLoadCharts)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dateFormat.timeZone = TimeZone.getTimeZone("UTC") //Таймзона для SimpleDateFormat
        // A missing symbol argument gives the presenter an empty string.
        val symbol = arguments?.getString(TAG.SYMBOL.tag) ?: ""
        presenter.setSymbol(symbol)
        analyticTimeChecker.startTrackingTimeForAnalytics()
    }

    override fun onResume() {
        // The chart is built before the presenter is bound, so data the binding delivers has a
        // chart to go to.
        initChart()
        isPaused = false
        super.onResume()
        presenter.bindView(this)
    }

    override fun onPause() {
        isPaused = true
        super.onPause()
    }

    override fun onDestroy() {
        presenter.unbindView()
        super.onDestroy()
    }

    override fun onVisibilityChanged(visible: Boolean) {
        super.onVisibilityChanged(visible)
        // Clears on any change, whether the fragment is being shown or hidden.
        tmpData.clear()
    }

    /**
     * Функция для передачи данных в график
     * Если tmpData не пустая тогда сначала обновить график ими
     * Если XData уже есть тогда просто обновить их если нет тогда
     * создаем новый график
     */
    private fun addOrUpdateChartData(data: List<ChartData>) {
        // Buffered batches are applied before the new batch, so older candles reach the chart
        // first.
        if (tmpData.isNotEmpty()) {
            updateChartData(tmpData)
            tmpData.clear()
        }
        if (hasXData()) {
            updateChartData(data)
        } else {
            addChartData(data)
            // Only the first batch, which creates the chart, ends loading; later updates leave the
            // loader alone.
            hideLoading()
        }
    }

    /**
     * updateChartWithTempValues функция обновления/создания графика
     * из данных tmpData
     */
    fun updateChartWithTempValues() {
        // An empty buffer does nothing, so this is safe to call repeatedly.
        if (tmpData.isNotEmpty()) {
            if (hasXData()) {
                updateChartData(tmpData)
            } else {
                addChartData(tmpData)
                hideLoading()
            }
            tmpData.clear()
        }
    }

    /**
     * Функция округления значение по оси X
     */
    fun roundX(x: Float): String {
        // Rounds to one decimal with HALF_UP, away from zero on ties: 2.25f gives "2.3" and -2.25f
        // gives "-2.3"; toPlainString avoids exponent notation.
        val bdPrice = BigDecimal(x.toDouble()).setScale(1, RoundingMode.HALF_UP)
        return bdPrice.toPlainString()
    }

    @Throws(ParseException::class)
    fun String.parseDate(): Date {
        // Throws ParseException when the text does not match the pattern with its literal T and Z.
        return dateFormat.parse(this)!!
    }

    fun Date.formatString(): String {
        return dateFormat.format(this)
    }
}
