/*
 * Vertical compound view that inflates view_application_info into itself, forwards taps on the
 * support and fees-and-limits buttons to optional callbacks, and shows the build version.
 */
package mob.exchange.tech.conn.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import mob.exchange.tech.conn.R

class ApplicationInfoView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    @JvmName("setOnSupportClickedFn") fun setOnSupportClicked(value: (() -> Unit)?) { onSupportClicked = value }
    var onSupportClicked: (() -> Unit)? = null
    @JvmName("setOnFeesAndLimitsClickedFn") fun setOnFeesAndLimitsClicked(value: (() -> Unit)?) { onFeesAndLimitsClicked = value }
    var onFeesAndLimitsClicked: (() -> Unit)? = null

    init {
        View.inflate(context, R.layout.view_application_info, this)
        orientation = VERTICAL

        // The click lambdas read the properties at tap time, so callbacks set after construction
        // still apply, and a null callback makes the tap do nothing.
        findViewById<TextView>(R.id.btn_support).setOnClickListener { onSupportClicked?.invoke() }
        findViewById<TextView>(R.id.btn_fees_and_limits).setOnClickListener { onFeesAndLimitsClicked?.invoke() }

        setCurrentBuildVersion()
    }

    private fun setCurrentBuildVersion() {
        // The version is a fixed literal appended to the localized build_version prefix.
        findViewById<TextView>(R.id.tv_current_version).text = context.getString(R.string.build_version) + " 3.3.2"
    }
}
