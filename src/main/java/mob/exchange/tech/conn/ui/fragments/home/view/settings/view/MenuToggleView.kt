/*
 * A settings row with a switch. It inflates its layout, reads a title, an extra text and two
 * border flags from the MenuToggleView XML attributes, and forwards each switch change to an
 * optional ToggleListener. Assigning extra or checked pushes the value straight into the matching
 * child view, and the Fn-suffixed setters give Java callers separately named entry points.
 */
package mob.exchange.tech.conn.ui.fragments.home.view.settings.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.utils.extensions.color

class MenuToggleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    @JvmName("setListenerFn") fun setListener(value: ToggleListener?) { listener = value }
    /**
     * Read at the moment the switch changes, so a listener set or replaced later still receives
     * later changes. When it is null, changes are dropped.
     */
    var listener: ToggleListener? = null

    var extra: String = ""
        set(value) {
            field = value
            findViewById<TextView>(R.id.tv_extra).text = value
        }
    @JvmName("setCheckedFn") fun setChecked(value: Boolean) { checked = value }
    /**
     * The initial true is stored without running the setter, so the switch shows the layout's own
     * state until checked is assigned.
     */
    var checked: Boolean = true
        set(value) {
            field = value
            // Assigning a different value also fires the switch's change listener, so the
            // ToggleListener is told about programmatic changes too.
            findViewById<SwitchCompat>(R.id.toggle).isChecked = value
        }
    private var titleTextColor: Int = color(context, R.color.textPrimary)
    private var extraTextColor: Int = color(context, R.color.textAdditional_50)
    private var extraBackgroundColor: Int = color(context, R.color.transparent)
    private var title: String = ""
    private var topBorderVisible: Boolean = false
    private var bottomBorderVisible: Boolean = false

    init {
        // Inflating first is required because the extra setter called below looks up tv_extra.
        inflate(context, R.layout.view_menu_toggle, this)

        context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.MenuToggleView,
            0, 0
        ).apply {
            // Title and extra fall back to empty when missing, and both border flags default to
            // hidden.
            try {
                title = getString(R.styleable.MenuToggleView_mt_title).orEmpty()
                extra = getString(R.styleable.MenuToggleView_mt_extra_text).orEmpty()
                topBorderVisible = getBoolean(4, false)
                bottomBorderVisible = getBoolean(0, false)
            } finally {
                recycle()
            }
        }

        initViews()
    }

    private fun initViews() {
        findViewById<View>(R.id.top_border).visibility =
            if (topBorderVisible) View.VISIBLE else View.GONE
        findViewById<View>(R.id.bottom_border).visibility =
            if (bottomBorderVisible) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.tv_title).apply {
            text = title
            setTextColor(titleTextColor)
        }
        findViewById<TextView>(R.id.tv_extra).apply {
            text = extra
            setTextColor(extraTextColor)
        }
        // The lambda's checked shadows the property and holds the switch's new state. The property
        // itself is not updated here, so after a user tap it can differ from the switch.
        findViewById<SwitchCompat>(R.id.toggle).setOnCheckedChangeListener { _, checked ->
            listener?.onChanged(checked)
        }
    }


    /**
     * Callback for switch changes, covering both user taps and changes made through the checked
     * setter.
     */
    interface ToggleListener {
        fun onChanged(checked: Boolean)
    }
}
