/*
 * Compound toolbar view that inflates a layout with a title TextView and a back image button. It
 * takes its title and back icon from XML attributes and forwards back clicks to btnBackClicked.
 * The title has no backing field and lives only in the TextView, while backIcon keeps its resource
 * id and pushes it to the image view.
 */
package mob.exchange.tech.conn.ui.views

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import mob.exchange.tech.conn.R

class ToolbarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    @JvmName("setTitleFn") fun setTitle(value: String) { title = value }
    var title: String
        get() = this.findViewById<TextView>(R.id.tv_title).text.toString(); set(value) {
        this.findViewById<TextView>(R.id.tv_title).text = value
    }

    /**
     * The initializer does not run the setter; init assigns the attribute value, with this same
     * drawable as fallback, and that assignment applies the image.
     */
    var backIcon: Int = R.drawable.ic_arrow_back
        set(value) {
            field = value
            this.findViewById<AppCompatImageView>(R.id.btn_back).setImageResource(value)
        }

    var btnBackClicked: (() -> Unit)? = null

    @JvmName("setBtnBackClickedListener")
    fun setBtnBackClicked(listener: () -> Unit) { btnBackClicked = listener }

    init {
        inflate(context, R.layout.view_toolbar, this)
        val attributes = context.obtainStyledAttributes(
            attrs, R.styleable.ToolbarView, defStyleAttr, 0
        )
        try {
            this.title = attributes.getString(R.styleable.ToolbarView_title) ?: ""
            this.backIcon = attributes.getResourceId(
                R.styleable.ToolbarView_iconBack,
                R.drawable.ic_arrow_back
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Runs after the try/catch, so the typed array is released even if reading an attribute
        // failed.
        attributes.recycle()
        this.findViewById<AppCompatImageView>(R.id.btn_back).setOnClickListener {
            btnBackClicked?.invoke()
        }
    }
}
