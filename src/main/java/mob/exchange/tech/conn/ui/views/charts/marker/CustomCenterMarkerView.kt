package mob.exchange.tech.conn.ui.views.charts.marker

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF

import androidx.core.content.ContextCompat

import com.github.mikephil.charting.components.IMarker
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.utils.MPPointF

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.ui.views.charts.CustomChart
import mob.exchange.tech.conn.utils.extensions.dimenPx

/**
 * CustomCenterMarkerView class implements the com.github.mikephil.charting.components.IMarker interface
 * in order to customize the display of markers on CustomChart.
 *
 * @param context The context in which the marker view was created.
 * @param chart The CustomChart instance on which the marker will appear.
 */
class CustomCenterMarkerView(
    private val context: Context,
    private val chart: CustomChart
) : IMarker {

    /**
     * Properties for drawing the marker
     */
    private val linePaint: Paint
    private val circlePaint: Paint
    private val center: RectF
    private val dashHorizontalLine: Path
    private val dashVerticalLine: Path
    private val circleRadius: Int

    init {
        linePaint = Paint().apply {
            isAntiAlias = true
            isDither = true
            style = Paint.Style.STROKE
            color = ContextCompat.getColor(context, R.color.textPrimary_50)
            // Dashes are 5 px on and 10 px off, starting at phase 0.
            pathEffect = DashPathEffect(floatArrayOf(DASH_LINE_SIZE, DASH_EMPTY_SIZE), 0f)
            strokeWidth = DASH_STOKE_WIDTH
        }
        circlePaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL_AND_STROKE
            color = ContextCompat.getColor(context, R.color.textHeader)
            // Out of 255, 25 gives the halo about 10% opacity over the chart.
            alpha = 25 // about 10% opacity
        }
        center = RectF()
        dashHorizontalLine = Path()
        dashVerticalLine = Path()
        // Radius in pixels, read once at construction, so later dimension changes are not picked
        // up.
        circleRadius = context.dimenPx(R.dimen.depth_chart_oval)
    }

    /**
     * Returns the offset for drawing the marker at the tapped location.
     *
     * @param x The x-coordinate of the tapped location.
     * @param y The y-coordinate of the tapped location.
     * @return The offset of the marker.
     */
    override fun getOffsetForDrawingAtPoint(x: Float, y: Float): MPPointF {
        // Shifts the marker up and left by half of OFFSET_POINT, so a 32 by 32 box is centred on
        // the point: a tap at (100, 200) gives (84, 184).
        return MPPointF.getInstance(x - OFFSET, y - OFFSET)
    }

    /**
     * Returns the offset of the marker.
     *
     * @return The offset of the marker.
     */
    override fun getOffset(): MPPointF {
        // The same 32 px value on both axes keeps the reported offset square.
        return MPPointF.getInstance(OFFSET_POINT, OFFSET_POINT)
    }

    /**
     * Draws the marker on a specific point of the CustomChart.
     *
     * @param canvas The canvas on which to draw the marker.
     * @param x The x-coordinate of the tapped location.
     * @param y The y-coordinate of the tapped location.
     */
    override fun draw(canvas: Canvas?, x: Float, y: Float) {
        // The circle's bounding box spans circleRadius on each side of the point, so drawOval
        // yields a circle centred on (x, y).
        center.set(
            x - circleRadius, y - circleRadius,
            x + circleRadius, y + circleRadius
        )
        // The paths are reused on every draw, so each is reset first; without this, lines from
        // earlier highlights would pile up.
        dashHorizontalLine.reset()
        dashHorizontalLine.moveTo(0f, y)
        // The control point equals the start point, so the quadratic curve stays a straight line
        // across the full chart width at height y.
        dashHorizontalLine.quadTo(0f, y, chart.widthChart, y)
        dashVerticalLine.reset()
        dashVerticalLine.moveTo(x, 0f)
        // Same straight-line trick vertically, from the top edge down to the chart height at
        // column x.
        dashVerticalLine.quadTo(x, 0f, x, chart.heightChart)

        // A null canvas draws nothing; the paths are still rebuilt.
        canvas?.let {
            it.drawPath(dashHorizontalLine, linePaint)
            it.drawPath(dashVerticalLine, linePaint)
            it.drawOval(center, circlePaint)
        }
    }

    /**
     * Refreshes the content of the marker.
     *
     * @param e The Entry object associated with the marked point on the chart.
     * @param highlight The Highlight object associated with the marked point on the chart.
     */
    override fun refreshContent(e: Entry?, highlight: Highlight?) {
        // Nothing to refresh: the marker has no content depending on the entry
    }

    // Companion object containing constants used to configure the marker
    companion object {
        private const val DASH_LINE_SIZE = 5f
        private const val DASH_EMPTY_SIZE = 10f
        private const val DASH_STOKE_WIDTH = 5f
        private const val OFFSET_POINT = 32f
        private const val OFFSET = 16f
    }
}
