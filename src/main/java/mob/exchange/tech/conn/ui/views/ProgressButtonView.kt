/*
 * Compound view that inflates a layout holding a button TextView and a ProgressBar, and shows
 * exactly one of them depending on the progress flag. Every property reads or writes the inflated
 * child through findViewById, so the layout must be inflated before any setter runs, which is why
 * the init block inflates first. XML attributes seed the text, the progress state and the all-caps
 * setting. Clicks on the button are forwarded to onButtonClicked.
 */
package mob.exchange.tech.conn.ui.views

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.visible

class ProgressButtonView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * The JvmName renames stop these helper functions from clashing on the JVM with the setters
     * Kotlin generates for the properties of the same name.
     */
    @JvmName("setButtonTintFn") fun setButtonTint(value: Int) { buttonTint = value }
    /**
     * The initializer stores 0 in the backing field without running the setter, so the drawable
     * keeps its own color until a value is assigned.
     */
    var buttonTint: Int = 0
        set(value) {
            field = value
            this.findViewById<TextView>(R.id.button).background.setTint(value)
        }
    @JvmName("setTextColorFn") fun setTextColor(value: Int) { textColor = value }
    var textColor: Int = 0
        set(value) {
            field = value
            this.findViewById<TextView>(R.id.button).setTextColor(value)
        }

    /**
     * Called by the click listener set in init; while null, clicks do nothing.
     */
    var onButtonClicked: (() -> Unit)? = null

    @JvmName("setOnButtonClickedListener")
    fun setOnButtonClicked(listener: (() -> Unit)?) { onButtonClicked = listener }

    @JvmName("getProgressFn") fun getProgress(): Boolean = progress
    /**
     * The initial true is written straight to the field without touching the views. Init then runs
     * the setter with the XML value, which defaults to false, so the field and the visible child
     * agree.
     */
    var progress: Boolean = true
        set(value) {
            field = value
            if (value) {
                this.findViewById<ProgressBar>(R.id.progress_view).visible()
                this.findViewById<TextView>(R.id.button).gone()
            } else {
                this.findViewById<ProgressBar>(R.id.progress_view).gone()
                this.findViewById<TextView>(R.id.button).visible()
            }
        }

    @JvmName("setTextFn") fun setText(value: String) { text = value }
    var text: String
        get() = this.findViewById<TextView>(R.id.button).text.toString(); set(value) {
        this.findViewById<TextView>(R.id.button).text = value
    }

    /**
     * Has no backing field: the value lives in the button's enabled state, and a disabled button
     * is drawn at half opacity.
     */
    var buttonIsEnable: Boolean
        get() = this.findViewById<TextView>(R.id.button).isEnabled
        set(value) {
            this.findViewById<TextView>(R.id.button).isEnabled = value
            this.findViewById<TextView>(R.id.button).alpha = if (value) 1.0F else 0.5F
        }

    @JvmName("setProgressState")
    fun setProgress(value: Boolean) { progress = value }

    @JvmName("setButtonIsEnableState")
    fun setButtonIsEnable(value: Boolean) { buttonIsEnable = value }

    init {
        inflate(context, R.layout.view_progress_button, this)
        val attributes = context.obtainStyledAttributes(
            attrs, R.styleable.ProgressButtonView, defStyleAttr, 0
        )
        try {
            // A missing button_text attribute yields null, which is replaced by an empty string.
            this.text = attributes.getString(R.styleable.ProgressButtonView_button_text) ?: ""
            this.progress =
                attributes.getBoolean(R.styleable.ProgressButtonView_buttonInProgress, false)
            this.findViewById<TextView>(R.id.button).isAllCaps =
                attributes.getBoolean(R.styleable.ProgressButtonView_buttonAllCaps, false)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Recycling comes after the try/catch, so the typed array is still released when reading
        // an attribute threw an Exception.
        attributes.recycle()
        // Clears any tint list on the background at construction; a later buttonTint assignment
        // tints it again through setTint.
        this.findViewById<TextView>(R.id.button).background.setTintList(null)
        this.findViewById<TextView>(R.id.button).setOnClickListener {
            onButtonClicked?.invoke()
        }
    }
}
