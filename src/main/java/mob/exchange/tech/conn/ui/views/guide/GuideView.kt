/*
 * Overlays the activity window with a dimmed layer that has a rounded hole cut around a target
 * view, and shows a GuideStepView card beside the target with a triangular pointer. showStep
 * records the target, builds a fresh card from a Guide, places it and attaches the overlay to the
 * decor view through show. A global layout listener then recomputes the target rectangle, card
 * position, pointer start and dim area after layout passes. onDraw paints only from that shared
 * state (targetRect, isTop, startYStepView, selfRect). Touches that child views do not take stop
 * at this view.
 */
package mob.exchange.tech.conn.ui.views.guide

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Xfermode
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.domain.models.guide.Guide

class GuideView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    // Variables

    private var isShowing = false
    /**
     * True when the card sits below the target, so the pointer points up toward it.
     */
    private var isTop = false
    /**
     * Y coordinate of the pointer's base, between the target edge and the card.
     */
    private var startYStepView: Float = 0F
    private lateinit var stepView: GuideStepView
    private lateinit var target: View
    private lateinit var targetRect: RectF

    private val selfRect = Rect()
    private val selfPaint = Paint()
    private val targetPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val paintCursor: Paint = Paint()
    private val clearMode: Xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    private val density: Float = context.resources.displayMetrics.density

    /**
     * These sizes are in dp and are scaled to pixels here, e.g. a margin of 10 at density 2 gives
     * 20 px.
     */
    private val indicatorSize = INDICATOR_SIZE * density
    private val indicatorHeight = INDICATOR_HEIGHT * density
    private val marginSize = MARGIN_SIZE * density

    // Configurations

    init {
        inflate(context, R.layout.layout_guide, this)
        // Without this, a ViewGroup skips onDraw, and no dim layer or pointer would be painted.
        setWillNotDraw(false)
        // A hardware layer lets the CLEAR paint in onDraw erase pixels of this view's own layer,
        // leaving a see-through hole, instead of drawing straight onto the window.
        setLayerType(LAYER_TYPE_HARDWARE, null)
        // These values are raw pixels, not dp.
        setPadding(24, 24, 24, 24)
    }

    // Functions

    fun showStep(view: View, guide: Guide) {
        target = view
        calculateTargetRect()

        // Only one card is kept at a time, so the previous step's card is removed before the new
        // one is added.
        if (this::stepView.isInitialized) {
            removeView(stepView)
        }

        stepView = GuideStepView(context).apply {
            setTitleMark(guide.titleMark)
        }
        stepView.setDescription(guide.description)
        stepView.setAdditional(guide.additional)
        stepView.setAction(guide.action.first, guide.action.second)
        addView(stepView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        // This first placement runs before the new card is measured, when its width and height are
        // still 0. The layout listener below places it again with real sizes.
        setStepLocation(resolveStepViewLocation())
        val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener detaches itself while it repositions and re-attaches at the end, so
                // it runs again after later layout passes, such as the one requestLayout triggers.
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                setStepLocation(resolveStepViewLocation())
                calculateTargetRect()
                selfRect.set(0, 0, width, height)
                val margin = if (isTop) marginSize else -marginSize
                val target = if (isTop) targetRect.bottom else targetRect.top
                // Example: with isTop true, targetRect.bottom 400 and a 20 px margin, the pointer
                // base is at 420.
                startYStepView = target + margin
                viewTreeObserver.addOnGlobalLayoutListener(this)
            }
        }
        viewTreeObserver.addOnGlobalLayoutListener(listener)
        show()
    }

    fun setOnSkipListener(listener: () -> Unit) {
        findViewById<TextView>(R.id.tvSkip).setOnClickListener { listener() }
    }

    /**
     * The rectangle uses screen coordinates and is drawn directly on this view's canvas. It lines
     * up with the target only while this view's origin is at the screen origin.
     */
    private fun calculateTargetRect() {
        val location = IntArray(2)
        target.getLocationOnScreen(location)
        targetRect = RectF(
            location[0].toFloat(),
            location[1].toFloat(),
            (location[0] + target.width).toFloat(),
            (location[1] + target.height).toFloat()
        )
    }

    private fun resolveStepViewLocation(): Point {
        // Centres the card on the target. Example: target left 100, target width 200 and card
        // width 300 give 100 - 150 + 100 = 50.
        var x = (targetRect.left - (stepView.width / 2) + (target.width  / 2)).toInt()
        if (isLandscape()) {
            x -= getNavigationBarSize()
        }
        // The card is clamped against the right edge first, then against 0, and finally against
        // 24. The last clamp wins, so x is never below 24.
        if (x + stepView.width > width) {
            x = width - stepView.width
        }
        if (x < 0) {
            x = 0
        }
        val leftMargin = 24
        if (x < leftMargin) {
            x = leftMargin
        }

        val statusHeight = 0
        val y: Float
        // A target whose top (plus the indicator height) lies below mid-height gets the card above
        // it. Example: with height 2000 and top 1200, 1206 > 1000, so the card's y is 1200 minus
        // the card height minus the margin.
        if (targetRect.top + indicatorHeight > (height / 2F)) {
            isTop = false
            y = (targetRect.top - stepView.height - marginSize)
        } else {
            isTop = true
            y = targetRect.top + target.height + marginSize
        }
        // A negative y is raised to 0, so the card never starts above the view's top.
        val resultY = y.toInt()
        return Point(
            x,
            if (resultY >= statusHeight) resultY else statusHeight
        )
    }

    private fun setStepLocation(p: Point) {
        stepView.x = p.x.toFloat()
        stepView.y = p.y.toFloat()
        // Redraws the overlay so the hole and pointer follow the new placement.
        postInvalidate()
    }

    @SuppressLint("InternalInsetResource")
    private fun getNavigationBarSize(): Int {
        val resources = context.resources
        // Looks up the platform's navigation bar height resource by name and falls back to 0 when
        // it is not found.
        val resourceId = resources.getIdentifier(
            "navigation_bar_height",
            "dimen", "android"
        )
        return if (resourceId > 0) {
            resources.getDimensionPixelSize(resourceId)
        } else 0
    }

    fun updateGuideViewLocation() {
        // The layout pass this triggers fires the global layout listener, which repositions the
        // card and the hole.
        requestLayout()
    }

    private fun isLandscape(): Boolean {
        // Any orientation other than portrait counts as landscape here.
        return resources.configuration.orientation != Configuration.ORIENTATION_PORTRAIT
    }

    fun show() {
        this.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        this.isClickable = false
        // The context must be an Activity, or the cast throws.
        val decorView = (context as Activity).window.decorView as ViewGroup
        // Removing before adding lets repeated calls leave a single copy, placed as the top child
        // of the decor view.
        decorView.removeView(this)
        decorView.addView(this)
        isShowing = true
    }

    fun dismiss() {
        val decorView = (context as Activity).window.decorView as ViewGroup
        decorView.removeView(this)
        isShowing = false
    }

    // System functions

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Nothing is drawn until showStep has set a target. selfRect stays empty until the first
        // layout callback, so the dim layer appears only after that.
        if (this::target.isInitialized) {
            selfPaint.color = BACKGROUND_COLOR
            selfPaint.style = Paint.Style.FILL
            selfPaint.isAntiAlias = true
            canvas.drawRect(selfRect, selfPaint)

            paintCursor.style = Paint.Style.FILL_AND_STROKE
            paintCursor.color = ContextCompat.getColor(context, R.color.backgroundLight)
            paintCursor.strokeCap = Paint.Cap.ROUND
            paintCursor.isAntiAlias = true

            val trianglePath = Path()
            val trianglePathShadowAdjustment = 2F
            // This is the midpoint of the target's left and right edges, e.g. 100/2 + 300/2 = 200.
            val centerRectX = (targetRect.left
                .div(trianglePathShadowAdjustment)) + (targetRect.right / trianglePathShadowAdjustment)

            if (isTop) {
                // The apex lies 2 × indicatorSize above the base, so the triangle points up at a
                // target above the card. The other branch mirrors it downward.
                trianglePath.moveTo(centerRectX, startYStepView - (indicatorSize * 2))
                trianglePath.lineTo(centerRectX + (indicatorSize * 2), startYStepView)
                trianglePath.lineTo(centerRectX - (indicatorSize * 2), startYStepView)
                trianglePath.close()
            } else {
                trianglePath.moveTo(centerRectX, startYStepView + (indicatorSize * 2))
                trianglePath.lineTo(centerRectX + (indicatorSize * 2), startYStepView)
                trianglePath.lineTo(centerRectX - (indicatorSize * 2), startYStepView)
                trianglePath.close()
            }
            canvas.drawPath(trianglePath, paintCursor)

            // The cutout is drawn last, so it erases the dim layer and any pointer pixels inside
            // the target rectangle. Child views such as the card are drawn after onDraw and stay
            // visible.
            targetPaint.xfermode = clearMode
            targetPaint.isAntiAlias = true
            canvas.drawRoundRect(
                targetRect,
                RADIUS_SIZE_TARGET_RECT.toFloat(),
                RADIUS_SIZE_TARGET_RECT.toFloat(),
                targetPaint
            )
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Touches are always consumed, so nothing under the overlay receives them.
        return true
    }

    // Companion

    companion object {
        private const val BACKGROUND_COLOR = -0x67000000
        /**
         * This radius is used as raw pixels, unlike the three sizes below, which are multiplied by
         * density.
         */
        private const val RADIUS_SIZE_TARGET_RECT = 12
        private const val INDICATOR_SIZE = 3
        private const val INDICATOR_HEIGHT = 3
        private const val MARGIN_SIZE = 10
    }
}
