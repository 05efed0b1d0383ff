/*
 * A search field built on FrameLayout: it inflates a layout with a left icon button, an edit text
 * and a clear button. The left button switches between a search state and a back-arrow state,
 * which is tracked in currentIcon. Tapping the arrow hides the keyboard, then clears the text,
 * reverts the icon or calls doOnExit. Every text change updates currentText, shows or hides the
 * clear button, and is passed on to onTextChangedListener. The starting text and hint come from
 * XML attributes.
 */
package mob.exchange.tech.conn.ui.views.search

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import kotlinx.android.synthetic.main.layout_search_edit_text.view.*
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.extensions.dip
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.hideKeyboard
import mob.exchange.tech.conn.utils.extensions.showKeyboard
import mob.exchange.tech.conn.utils.extensions.visible
import mob.exchange.tech.conn.utils.inputlistener.EditTextChangedListener

/**
 * Icon width in dp units, converted with dip() when the edit text's start padding is computed.
 */
private const val ICON_WIDTH = 24

class SearchEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private enum class LeftIcon {
        SEARCH, ARROW_BACK
    }

    /**
     * Invoked only when the arrow is tapped with an empty field while searchIconIsAvailable is
     * false.
     */
    var doOnExit: (() -> Unit)? = null

    var currentText: String = ""
        private set
    var currentHint: String = ""
        private set
    private var currentIcon: LeftIcon = LeftIcon.SEARCH

    /**
     * Assigning true shows the arrow; assigning false shows the search icon even if
     * searchIconIsAvailable is false.
     */
    var backIconIsAvailable: Boolean = true
        set(value) {
            field = value

            if(value) setArrowBackIcon()
            else setSearchIcon()
        }
    /**
     * Assigning false switches to the arrow only if backIconIsAvailable is true; otherwise the
     * icon stays as it is.
     */
    var searchIconIsAvailable: Boolean = true
        set(value) {
            field = value

            if (value) setSearchIcon()
            else if (backIconIsAvailable) setArrowBackIcon()
        }
    var onTextChangedListener: ((String) -> Unit)? = null

    /**
     * Each JvmName avoids a JVM signature clash with the property's generated setter, which has
     * the same name and parameter type.
     */
    @JvmName("setOnTextChangedListenerFn")
    fun setOnTextChangedListener(listener: (String) -> Unit) { onTextChangedListener = listener }

    @JvmName("setDoOnExitFn")
    fun setDoOnExit(action: () -> Unit) { doOnExit = action }

    @JvmName("setBackIconIsAvailableFn")
    fun setBackIconIsAvailable(value: Boolean) { backIconIsAvailable = value }

    @JvmName("setSearchIconIsAvailableFn")
    fun setSearchIconIsAvailable(value: Boolean) { searchIconIsAvailable = value }

    /**
     * Holds a dimension resource id, not pixels. For example, if it resolves to 10px and the icon
     * width converts to 48px, the text start padding becomes 10 + 48 + 10 = 68px, so the text
     * begins after the icon.
     */
    var leftIconPadding : Int = 0
        set(value) {
            field = value
            val iconPaddingHorizontal = context.resources.getDimensionPixelSize(value)
            val editTextPaddingStart = iconPaddingHorizontal + ICON_WIDTH.dip() + iconPaddingHorizontal

            btn_left?.setPadding(
                iconPaddingHorizontal,
                0,
                iconPaddingHorizontal,
                0
            )
            et_search?.setPadding(
                editTextPaddingStart,
                et_search.paddingTop,
                et_search.paddingRight,
                et_search.paddingBottom
            )
        }

    init {
        context.obtainStyledAttributes(
            attrs,
            R.styleable.SearchEditText, defStyleAttr, 0
        ).apply {
            // Read failures are only logged, so recycle() below is still reached.
            try {
                currentText = getString(R.styleable.SearchEditText_text) ?: ""
                currentHint = getString(R.styleable.SearchEditText_hint) ?: ""
            } catch (e: Exception) {
                e.printStackTrace()
            }
            recycle()
        }

        // The inflation must come before any lookup of btn_left, et_search or btn_clear_text.
        View.inflate(context, R.layout.layout_search_edit_text, this)

        btn_left?.setOnClickListener {
            // In the search state, the tap opens the keyboard. In the arrow state it leaves the
            // field: with empty text it reverts the icon or exits; with text it only clears the
            // field.
            if (currentIcon == LeftIcon.SEARCH) {
                if(backIconIsAvailable) setArrowBackIcon()
                showKeyboard()
            } else {
                et_search?.hideKeyboard()
                et_search?.isSelected = false

                if (et_search?.text.isNullOrEmpty()) {
                    if (searchIconIsAvailable) {
                        setSearchIcon()
                    } else {
                        doOnExit?.invoke()
                    }
                } else {
                    // Clearing the text fires the watcher, which hides the clear button and resets
                    // currentText.
                    et_search?.setText("")
                    if (searchIconIsAvailable) setSearchIcon()
                }
            }
        }

        if (currentIcon == LeftIcon.SEARCH) setSearchIcon() else if (backIconIsAvailable) setArrowBackIcon()

        // Views are looked up on this layout, not on the apply receiver
        et_search?.apply {
            // Goes through the outer setText so that the cursor lands at the end.
            this@SearchEditText.setText(currentText)
            hint = currentHint

            onFocusChangeListener = OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    AnalyticsManager.sendEvent(AnalyticsManager.Event.SearchClickedAction, AnalyticsManager.Params.MARKETS.value)
                    isSelected = hasFocus
                    // When no arrow is allowed, the left button is disabled while the field has
                    // focus and re-enabled when focus is lost.
                    if (backIconIsAvailable)
                        setArrowBackIcon()
                    else
                        this@SearchEditText.btn_left.setEnabled(false)
                } else  this@SearchEditText.btn_left.setEnabled(true)
            }
            addTextChangedListener(EditTextChangedListener { text ->
                if (text.isEmpty()) {
                    this@SearchEditText.btn_clear_text?.gone()
                } else {
                    this@SearchEditText.btn_clear_text?.visible()
                }
                // currentText is updated before the callback, so the listener sees the same value.
                currentText = text
                onTextChangedListener?.invoke(text)
            })
        }
        btn_clear_text?.apply {
            setOnClickListener { this@SearchEditText.et_search?.setText("") }
            // Starts hidden because the watcher only runs on later text changes.
            gone()
        }
    }

    /**
     * currentText is not assigned here; the text watcher updates it.
     */
    fun setText(text: String) {
        et_search?.setText(text)
        et_search?.setSelection(text.length)
    }

    fun setHint(hint: String) {
        currentHint = hint
        et_search?.hint = currentHint
    }

    fun showKeyboard() {
        et_search?.showKeyboard()
    }

    /**
     * These two helpers are the only places that change currentIcon, and they keep it matched to
     * the drawable.
     */
    private fun setArrowBackIcon() {
        currentIcon = LeftIcon.ARROW_BACK
        btn_left?.setImageResource(R.drawable.ic_arrow_back)
    }

    private fun setSearchIcon() {
        currentIcon = LeftIcon.SEARCH
        btn_left?.setImageResource(R.drawable.ic_search_primary)
    }
}
