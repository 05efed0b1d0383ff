/*
 * A guide step card inflated from a layout resource. Its setters fill the title mark, description,
 * action and optional extra text, and each setter looks its child view up by id on every call.
 */
package mob.exchange.tech.conn.ui.views.guide

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import mob.exchange.tech.conn.R

class GuideStepView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        inflate(context, R.layout.layout_guide_step, this)
    }

    fun setTitleMark(text: String) {
        findViewById<TextView>(R.id.tvTitleMark).text = text
    }

    fun setDescription(text: String) {
        findViewById<TextView>(R.id.tvDescription).text = text
    }

    fun setAction(text: String, listener: () -> Unit) {
        findViewById<TextView>(R.id.tvAction).text = text
        // Each call replaces the earlier click listener, so the listener passed last is the one
        // that runs.
        findViewById<TextView>(R.id.tvAction).setOnClickListener {
            listener()
        }
    }

    fun setAdditional(text: String?) {
        // A null text leaves the view's visibility and text untouched, so it keeps whatever the
        // layout or an earlier call set.
        if (text != null) {
            findViewById<TextView>(R.id.tvAdditional).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvAdditional).text = text
        }
    }
}
