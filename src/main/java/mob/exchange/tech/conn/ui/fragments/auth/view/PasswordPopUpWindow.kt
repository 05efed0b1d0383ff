/*
 * Shows a popup that does not take focus, listing three password rules beside an anchor view, and
 * lights each rule that the text passed to checkPassword meets. The constructor inflates the view,
 * caches the rule labels and icons in a fixed order, and registers a one-time layout listener that
 * paints the background once the view has a size. That background is a bitmap bubble with a
 * triangular pointer. showAbove sets the padding, the drop-down offset and which edge gets the
 * pointer. Each show call resets the rules by checking an empty password, and passwordIsValid
 * reports the result of the latest check.
 */
package mob.exchange.tech.conn.ui.fragments.auth.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.utils.extensions.color
import mob.exchange.tech.conn.utils.extensions.dip
import mob.exchange.tech.conn.utils.extensions.invisible
import mob.exchange.tech.conn.utils.extensions.visible

/**
 * HEIGHT is not measured: showAbove uses it as the popup height to lift the window above the
 * anchor.
 */
private const val HEIGHT = 140
private const val TRIANGLE_SIZE = 12
private const val SHADOW = 4
private const val STROKE_WIDTH = 2
private const val TRIANGLE_LEFT_OFFSET = 16
private const val SHADOW_COLOR = "#3D000000"

class PasswordPopUpWindow(context: Context, private val showAbove: Boolean = true) {

    private var window: PopupWindow? = null
    private var windowView: View? = null

    /**
     * Index 0, 1 and 2 are the length, digit and non-digit rules. checkPassword indexes them
     * directly, so each list must hold exactly three views.
     */
    private val tvArray = arrayListOf<TextView>()
    private val ivArray = arrayListOf<ImageView>()

    /**
     * Stays false until a check passes all three rules, and goes back to false on every show.
     */
    var passwordIsValid = false
        private set

    init {
        createWindow(context)
    }

    fun show(anchor: View) {
        if (showAbove) {
            showAbove(anchor)
        } else {
            showBelow(anchor)
        }
    }

    fun dismiss() {
        window?.dismiss()
    }

    fun checkPassword(password: String) {
        val context = windowView?.context ?: return
        val colorInactive = context.color(R.color.textPrimary_50)
        val colorActive = context.color(R.color.textPrimary)
        // Every rule is first reset to inactive, so each call reflects only the current text.
        ivArray.forEach { it.invisible() }
        tvArray.forEach { it.setTextColor(colorInactive) }
        // Whitespace is not counted: "ab c12 " has 5 counted characters and fails, even though it
        // is 7 long.
        val isLongEnough = password.count { !it.isWhitespace() } >= 6
        if (isLongEnough) {
            ivArray[0].visible()
            tvArray[0].setTextColor(colorActive)
        }
        val hasDigit = Regex("\\d").containsMatchIn(password)
        if (hasDigit) {
            ivArray[1].visible()
            tvArray[1].setTextColor(colorActive)
        }
        // A space or symbol also counts as a non-digit, so "123 456" meets this rule but "123456"
        // does not.
        val hasNonDigit = Regex("\\D").containsMatchIn(password)
        if (hasNonDigit) {
            ivArray[2].visible()
            tvArray[2].setTextColor(colorActive)
        }
        passwordIsValid = isLongEnough && hasDigit && hasNonDigit
    }

    @Suppress("Deprecation")
    private fun showBelow(anchor: View) {
        // If the popup is already showing, this returns early, which also keeps it from resetting
        // the rule marks.
        if (window?.isShowing == true) {
            return
        }
        val xOffset = (-5).dip
        val yOffset = 4.dip
        window?.showAsDropDown(anchor, xOffset, yOffset)
        // Clears all marks and sets passwordIsValid to false, whatever text the field already
        // holds.
        checkPassword("")
    }

    @Suppress("Deprecation")
    private fun showAbove(anchor: View) {
        if (window?.isShowing == true) {
            return
        }
        val anchorHeight = anchor.height
        val xOffset = (-5).dip
        // showAsDropDown puts the popup under the anchor. Subtracting the anchor height moves it
        // to the anchor's top, and the HEIGHT and pointer sizes lift it further. With a 48px
        // anchor and dip values of 280 and 24, yOffset is -352.
        val yOffset = -anchorHeight - HEIGHT.dip - TRIANGLE_SIZE.dip
        window?.showAsDropDown(anchor, xOffset, yOffset)
        checkPassword("")
    }

    @Suppress("Deprecation")
    private fun createWindow(context: Context) {
        createView(context)
        // The false flag keeps the popup from taking focus from the view being typed into.
        window = PopupWindow(windowView, WRAP_CONTENT, WRAP_CONTENT, false)
    }

    private fun createView(context: Context) {
        windowView = LayoutInflater.from(context).inflate(R.layout.view_password_popup, null)
        windowView?.apply {
            // The larger 32dp padding goes on the edge where the pointer is drawn: the bottom when
            // above, the top when below.
            val paddingTop = if (showAbove) 16.dip else 32.dip
            val paddingBottom = if (showAbove) 32.dip else 16.dip
            setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
            tvArray.clear()
            tvArray.add(findViewById(R.id.tvPasswordRule1))
            tvArray.add(findViewById(R.id.tvPasswordRule2))
            tvArray.add(findViewById(R.id.tvPasswordRule3))
            ivArray.clear()
            ivArray.add(findViewById<AppCompatImageView>(R.id.ivPasswordRule1))
            ivArray.add(findViewById<AppCompatImageView>(R.id.ivPasswordRule2))
            ivArray.add(findViewById<AppCompatImageView>(R.id.ivPasswordRule3))
            // Tapping anywhere on the popup closes it.
            setOnClickListener { dismiss() }
            // The background bitmap is drawn once the view has been measured
            val observer = object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // The listener is removed first, so the background is painted only once and
                    // later layout passes keep the same bitmap.
                    windowView?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                    this@PasswordPopUpWindow.setBackground()
                }
            }
            viewTreeObserver?.addOnGlobalLayoutListener(observer)
        }
    }

    private fun setBackground() {
        val view = windowView ?: return
        val context = view.context
        val width = view.width
        val height = view.height
        // Bitmap.createBitmap throws for a zero width or height, so an unmeasured view gets no
        // background.
        if (width == 0 || height == 0) return

        val shadowSize = SHADOW.dip.toFloat()
        val strokeWidth = STROKE_WIDTH.dip.toFloat()

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            setShadowLayer(shadowSize, 0f, shadowSize, Color.parseColor(SHADOW_COLOR))
        }
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        // Copying paint carries over anti-aliasing and the shadow layer. Drawing the stroke first
        // and then the shadowless fill hides the inner half of the stroke and any shadow inside
        // the shape.
        val strokePaint = Paint(paint).apply {
            this.strokeWidth = strokeWidth
            color = context.color(R.color.border)
            style = Paint.Style.STROKE
        }
        val fillPaint = Paint().apply {
            style = Paint.Style.FILL
            color = context.color(R.color.backgroundDark)
        }
        val canvas = Canvas(bitmap)
        // The path is inset by the shadow size plus half the stroke so the outer edge of the
        // stroke stays inside the bitmap. With dip values of 8 and 4, the inset is 10.
        val path = getPath(width.toFloat(), height.toFloat(), shadowSize + strokeWidth / 2f)

        canvas.drawPath(path, strokePaint)
        canvas.drawPath(path, fillPaint)
        view.background = BitmapDrawable(view.resources, bitmap)
    }

    private fun getPath(width: Float, height: Float, offset: Float): Path {
        return if (showAbove) {
            getPathAbove(width, height, offset)
        } else {
            getPathBelow(width, height, offset)
        }
    }

    private fun getPathBelow(width: Float, height: Float, offset: Float): Path {
        val path = Path()
        val arrowSize = TRIANGLE_SIZE.dip.toFloat()
        val arrowLeftOffset = TRIANGLE_LEFT_OFFSET.dip.toFloat()
        val right = width - offset
        val bottom = height - offset
        // The pointer sits on the top edge. Its base runs from arrowLeftOffset + offset to twice
        // arrowSize further right, and its tip touches y = offset.
        path.moveTo(offset, offset + arrowSize)
        path.lineTo(arrowLeftOffset + offset, offset + arrowSize)
        path.lineTo(arrowLeftOffset + offset + arrowSize, offset)
        path.lineTo(arrowLeftOffset + offset + arrowSize * 2, offset + arrowSize)
        path.lineTo(right, offset + arrowSize)
        path.lineTo(right, bottom)
        path.lineTo(offset, bottom)
        path.close()
        return path
    }

    private fun getPathAbove(width: Float, height: Float, offset: Float): Path {
        val path = Path()
        val arrowSize = TRIANGLE_SIZE.dip.toFloat()
        val arrowLeftOffset = TRIANGLE_LEFT_OFFSET.dip.toFloat()
        val right = width - offset
        // An extra SHADOW.dip is removed here because the pointer hangs below bottom. Its tip
        // lands at height - offset - SHADOW.dip, which leaves room for the downward shadow.
        val bottom = height - offset - arrowSize - SHADOW.dip
        path.moveTo(offset, offset)
        path.lineTo(right, offset)
        path.lineTo(right, bottom)
        path.lineTo(arrowLeftOffset + offset + arrowSize * 2, bottom)
        // This is the pointer tip, centred arrowSize to the right of the base start and one
        // arrowSize below the bubble.
        path.lineTo(arrowLeftOffset + offset + arrowSize, bottom + arrowSize)
        path.lineTo(arrowLeftOffset + offset, bottom)
        path.lineTo(offset, bottom)
        path.close()
        return path
    }
}
