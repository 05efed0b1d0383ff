/*
 * Inflates the search layout into this frame and wires it up in init, so every view lookup below
 * depends on that inflation. Typing toggles the clear button and passes the new text to
 * onTextChangedListener. The back button drops focus and the keyboard before it runs backAction.
 * Setting text from code moves the cursor to the end.
 */
package mob.exchange.tech.conn.ui.views

import android.animation.LayoutTransition
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.DimenRes
import kotlinx.android.synthetic.main.layout_search_edit_text.view.*
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.utils.extensions.dip
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.hideKeyboard
import mob.exchange.tech.conn.utils.extensions.showKeyboard
import mob.exchange.tech.conn.utils.extensions.visible
import mob.exchange.tech.conn.utils.inputlistener.EditTextChangedListener

/**
 * Search field (layout_search_edit_text) with a left back icon and a clear button; subclasses
 * tune animation, the field's start margin and the horizontal padding (both in dp).
 */
open class CustomSearchView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    open var shouldAnimate: Boolean = true
    open var etMarginStart: Int = 0
    open var horizontalPadding: Int = 16

    /**
     * Called by the watcher added in init after the clear button's visibility is updated;
     * setOnTextChanged fills the same field.
     */
    var onTextChangedListener: ((String) -> Unit)? = null
    private var backAction: (() -> Unit)? = null

    var text: String
        get() = et_search?.text?.toString() ?: ""
        set(value) {
            et_search?.setText(value)
            // Puts the cursor after the last character, e.g. "btc" gives selection 3, so typing
            // continues at the end.
            et_search?.setSelection(value.length)
        }

    var hint: String
        get() = et_search?.hint?.toString() ?: ""
        set(value) {
            et_search?.hint = value
        }

    init {
        // Inflates into this view, so et_search, btn_left and btn_clear_text resolve only after
        // this line; the steps below must stay after it.
        View.inflate(context, R.layout.layout_search_edit_text, this)
        (getChildAt(0) as? ViewGroup)?.layoutTransition = if (shouldAnimate) LayoutTransition() else null
        // The dp values become pixels through dip(), e.g. 16 dp on a density-3 screen gives 48 px
        // on each side; top and bottom padding are kept.
        setPadding(horizontalPadding.dip(), paddingTop, horizontalPadding.dip(), paddingBottom)
        (et_search?.layoutParams as? MarginLayoutParams)?.marginStart = etMarginStart.dip()
        btn_left?.setImageResource(R.drawable.ic_arrow_back)
        btn_left?.setOnClickListener {
            // Hides the keyboard and drops focus first, so the keyboard does not stay open after
            // the back action leaves the screen.
            clearEditTextFocus()
            backAction?.invoke()
        }
        et_search?.addTextChangedListener(EditTextChangedListener {
            // The clear button shows only while there is text to clear.
            if (it.isEmpty()) btn_clear_text?.gone() else btn_clear_text?.visible()
            onTextChangedListener?.invoke(it)
        })
        // Clearing goes through setText, so the watcher hides this button and the listener
        // receives "".
        btn_clear_text?.setOnClickListener { et_search?.setText("") }
        // Hidden at start because the field starts empty.
        btn_clear_text?.gone()
    }

    fun setOnTextChanged(listener: (String) -> Unit) {
        onTextChangedListener = listener
    }

    fun setBackAction(action: () -> Unit) {
        backAction = action
    }

    /** [padding] is a dimension resource id; it pads the left icon on both sides. */
    fun setLeftIconPadding(@DimenRes padding: Int) {
        // Converts the dimension resource to whole pixels for setPadding.
        val px = context.resources.getDimensionPixelSize(padding)
        btn_left?.setPadding(px, 0, px, 0)
    }

    fun requestEditTextFocus() {
        et_search?.requestFocus()
        et_search?.showKeyboard()
    }

    fun clearEditTextFocus() {
        et_search?.hideKeyboard()
        et_search?.clearFocus()
    }
}
