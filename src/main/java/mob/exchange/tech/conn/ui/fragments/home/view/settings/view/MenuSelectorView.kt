/*
 * A settings row that inflates its own layout, then reads a title, an extra text, colours and two
 * border flags from the MenuSelectorView XML attributes and applies them to its child views. After
 * construction, only extra can be changed. Its setter writes straight to the extra TextView, and
 * setExtra gives Java callers a separately named entry point.
 */
package mob.exchange.tech.conn.ui.fragments.home.view.settings.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.utils.extensions.color

class MenuSelectorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    @JvmName("setExtraFn") fun setExtra(value: String) { extra = value }
    /**
     * The initial empty value is stored without running the setter, so the TextView is untouched
     * until a value is assigned.
     */
    var extra: String = ""
        set(value) {
            field = value
            findViewById<TextView>(R.id.tv_extra).text = value
        }
    private var titleTextColor: Int = color(context, R.color.textPrimary)
    private var extraTextColor: Int = color(context, R.color.textAdditional_50)
    private var extraBackgroundColor: Int = color(context, R.color.transparent)
    private var title: String = ""
    private var topBorderVisible: Boolean = false
    private var bottomBorderVisible: Boolean = false

    init {
        // Inflation must come first, because the extra setter called while reading attributes
        // below looks up tv_extra and would fail before it exists.
        inflate(context, R.layout.view_menu_selector, this)

        // Attributes missing from the XML fall back to the default given in each call, and null
        // strings become empty.
        context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.MenuSelectorView,
            0, 0
        ).apply {
            try {
                title = getString(R.styleable.MenuSelectorView_ms_title).orEmpty()
                titleTextColor = getColor(5, color(context, R.color.textPrimary))
                extra = getString(R.styleable.MenuSelectorView_ms_extra_text).orEmpty()
                extraTextColor = getColor(3, color(context, R.color.textAdditional_50))
                extraBackgroundColor = getColor(1, color(context, R.color.transparent))
                topBorderVisible = getBoolean(6, false)
                bottomBorderVisible = getBoolean(0, false)
            } finally {
                // recycle() runs in finally so the TypedArray is returned even if reading throws.
                recycle()
            }
        }

        // Runs after all attributes are read, so it sees their final values. It sets the extra
        // text again, repeating what the setter already did.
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
    }


}
