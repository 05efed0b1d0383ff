package mob.exchange.tech.conn.ui.views.charts.marker

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.util.TypedValue
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.ui.views.charts.CustomChart
import mob.exchange.tech.conn.utils.extensions.scale

/**
 * Candles chart marker: dashed cross-hair lines through the selected point and its price in a
 * label on the right edge (in the chart's right padding), with fractionSize digits.
 *
 * @param xOffset gap between the chart content and the label
 * @param textSize label text size in px
 */
class CustomMarkerView(
    context: Context,
    private val chart: CustomChart,
    private val xOffset: Float,
    textSize: Float
) : MarkerView(context, R.layout.view_custom_marker) {

    private val label: TextView = findViewById(R.id.tvMarkerPrice)!!
    private var countSymbolAfterDots = 2
    private val linePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        color = ContextCompat.getColor(context, R.color.textPrimary)
        alpha = 128
        // Dashes of 5px with 10px gaps.
        pathEffect = DashPathEffect(floatArrayOf(5f, 10f), 0f)
        strokeWidth = 2f
    }

    init {
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
    }

    fun setCountSymbolAfterDots(count: Int) {
        countSymbolAfterDots = count
    }

    override fun refreshContent(e: Entry?, highlight: Highlight?) {
        // A null entry keeps the previous text.
        e?.let { label.text = it.y.scale(countSymbolAfterDots) }
        super.refreshContent(e, highlight)
    }

    override fun draw(canvas: Canvas?, posX: Float, posY: Float) {
        canvas ?: return
        // The content's right edge, with the label padding taken off the width.
        val contentRight = chart.widthChart - chart.paddingRightAdapted
        canvas.drawLine(0f, posY, contentRight, posY, linePaint)
        canvas.drawLine(posX, 0f, posX, chart.heightChart, linePaint)
        // Saved and restored so the translation does not carry over to later drawing.
        val save = canvas.save()
        // The label sits in the right padding, xOffset/4 past the content, and is centred on posY.
        canvas.translate(contentRight + xOffset / 4, posY - height / 2f)
        // The one-argument View.draw paints the marker layout itself; this is not a call back into
        // this method.
        draw(canvas)
        canvas.restoreToCount(save)
    }
}
