package mob.exchange.tech.conn.ui.views.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.charts.CombinedChart
import mob.exchange.tech.conn.R

/**
 * The candles chart: over the combined chart it draws the last price label on the right axis and,
 * when the view has left the last candle, a fast-forward button back to it. It also tells which
 * side the value legend goes to (away from the finger) and remembers a long press until the finger
 * is lifted.
 */
class CustomCombinedChart @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : CombinedChart(context, attrs, defStyle), CustomChart {

    enum class Position { LEFT, RIGHT }

    /** Told when the fast-forward button is tapped. */
    interface ChartControlsListener {
        fun onFastForwardClicked()
    }

    /**
     * Set on every touch to the half away from the finger.
     */
    var position: Position = Position.LEFT
        private set

    /** Digits after the point of the prices shown. */
    var fractionSize: Int = 2

    /** Right padding that fits the last price label; it only grows. */
    var paddingRightAdaptive: Float = 0f

    override val paddingRightAdapted: Float get() = paddingRightAdaptive
    override val widthChart: Float get() = width.toFloat()
    override val heightChart: Float get() = height.toFloat()

    private var controlsListener: ChartControlsListener? = null
    private var isAtTheEnd = true
    private var longPressDetected = false
    private var maxVisiblePosition: String = ""
    private var lastPrice: String? = null
    private var lastPriceIsRed = false

    private val density = resources.displayMetrics.density
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // 10sp text, also used for the button's chevrons.
        textSize = 10f * resources.displayMetrics.scaledDensity
        color = ContextCompat.getColor(context, R.color.textAccent)
    }
    private val labelBackground = Paint(Paint.ANTI_ALIAS_FLAG)
    private val buttonPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.primary)
    }
    private val buttonRect = RectF()

    fun setChartControlsListener(listener: ChartControlsListener?) {
        controlsListener = listener
    }

    /** The last candle's close, shown on the right axis in red or green. */
    fun updateLastPriceToShow(value: String, redCandle: Boolean) {
        lastPrice = value
        lastPriceIsRed = redCandle
        invalidate()
    }

    fun setChartAtTheEnd(atTheEnd: Boolean) {
        // Redraws only when the state changes.
        if (isAtTheEnd != atTheEnd) {
            isAtTheEnd = atTheEnd
            invalidate()
        }
    }

    /** The highest x the user may drag to (as the drag listener keeps it). */
    fun setMaxVisiblePosition(position: String) {
        maxVisiblePosition = position
    }

    fun setLongPressDetected(detected: Boolean) {
        longPressDetected = detected
    }

    fun isLongPressAction(): Boolean = longPressDetected

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // buttonRect is empty at the end, and the flag is checked too. A tap on the button is
        // consumed, so the chart never sees this ACTION_DOWN.
        if (ev.action == MotionEvent.ACTION_DOWN && !isAtTheEnd && buttonRect.contains(ev.x, ev.y)) {
            controlsListener?.onFastForwardClicked()
            return true
        }
        // A finger on the right half puts the legend left. For example, width 1000 and x 600 gives
        // LEFT.
        position = if (ev.x > width / 2f) Position.LEFT else Position.RIGHT
        val handled = super.onTouchEvent(ev)
        // Cleared after super, so the chart's handling of this UP or CANCEL still sees the long
        // press.
        if (ev.action == MotionEvent.ACTION_UP || ev.action == MotionEvent.ACTION_CANCEL) longPressDetected = false
        return handled
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val handler = viewPortHandler
        lastPrice?.let { price ->
            val max = axisRight.axisMaximum
            val min = axisRight.axisMinimum
            val value = price.toFloatOrNull()
            // An unparsable price or a flat axis (max equal to min) draws no label, which avoids
            // dividing by zero.
            if (value != null && max > min) {
                // Maps the price onto the right axis. With max 110, min 100 and price 105, y is at
                // the middle of the content.
                val y = handler.contentTop() + (max - value) / (max - min) * handler.contentHeight()
                // The label is drawn only while the price is inside the visible range.
                if (y >= handler.contentTop() && y <= handler.contentBottom()) {
                    val pad = 2 * density
                    val textWidth = labelPaint.measureText(price)
                    val left = handler.contentRight()
                    labelBackground.color = ContextCompat.getColor(context, if (lastPriceIsRed) R.color.negative else R.color.positive)
                    // The box starts at the content's right edge, in the right padding. It is one
                    // text size tall plus 2dp above and below.
                    canvas.drawRect(left, y - labelPaint.textSize / 2 - pad, left + textWidth + 2 * pad, y + labelPaint.textSize / 2 + pad, labelBackground)
                    // A third of the text size below y roughly centres the text on the line.
                    canvas.drawText(price, left + pad, y + labelPaint.textSize / 3, labelPaint)
                }
            }
        }
        if (!isAtTheEnd) {
            // A 24dp circle, 8dp in from the content's bottom-right corner.
            val size = 24 * density
            val right = handler.contentRight() - 8 * density
            val bottom = handler.contentBottom() - 8 * density
            // Kept for the hit test in onTouchEvent.
            buttonRect.set(right - size, bottom - size, right, bottom)
            canvas.drawOval(buttonRect, buttonPaint)
            val cx = buttonRect.centerX()
            val cy = buttonRect.centerY()
            // Each chevron arm spans a fifth of the button; the two ">" marks sit side by side.
            val d = size / 5
            labelPaint.strokeWidth = 2 * density
            canvas.drawLine(cx - d, cy - d, cx, cy, labelPaint)
            canvas.drawLine(cx - d, cy + d, cx, cy, labelPaint)
            canvas.drawLine(cx, cy - d, cx + d, cy, labelPaint)
            canvas.drawLine(cx, cy + d, cx + d, cy, labelPaint)
        } else {
            // Emptied so taps never hit a hidden button.
            buttonRect.setEmpty()
        }
    }
}
