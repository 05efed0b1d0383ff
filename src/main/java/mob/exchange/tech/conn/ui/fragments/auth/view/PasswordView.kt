/*
 * Wraps a password field and a show/hide button in one view with a hint from XML attributes, an
 * error flag and callbacks for text changes, the Done key, visibility toggles and clicks. Typed
 * text reaches onTextChanged through textChangeListener, and the text setter detaches that
 * listener so code-set text is not reported. The field starts masked, and each button press flips
 * it through changePasswordVisibility.
 */
package mob.exchange.tech.conn.ui.fragments.auth.view

import android.content.Context
import android.text.InputType
import android.transition.TransitionManager
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import androidx.core.content.res.ResourcesCompat
import kotlinx.android.synthetic.main.view_password.view.*
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.utils.extensions.hideKeyboard
import mob.exchange.tech.conn.utils.extensions.showKeyboard
import mob.exchange.tech.conn.utils.inputlistener.EditTextChangedListener

class PasswordView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Reports the full current text, not the changed part, on every edit while it is attached.
     */
    private val textChangeListener = EditTextChangedListener {
        onTextChanged?.invoke(text)
    }

    /**
     * The JvmName gives this function a different JVM name from the property's setter, which has
     * the same signature.
     */
    @JvmName("setOnTextChangedFn") fun setOnTextChanged(value: ((text: String) -> Unit)?) { onTextChanged = value }
    var onTextChanged: ((text: String) -> Unit)? = null
    @JvmName("setOnTextInputFinishedFn") fun setOnTextInputFinished(value: ((text: String) -> Unit)?) { onTextInputFinished = value }
    var onTextInputFinished: ((text: String) -> Unit)? = null
    @JvmName("setOnPasswordVisibilityChangedFn") fun setOnPasswordVisibilityChanged(value: ((visible: Boolean) -> Unit)?) { onPasswordVisibilityChanged = value }
    var onPasswordVisibilityChanged: ((visible: Boolean) -> Unit)? = null
    var onClickListener: (() -> Unit)? = null

    @JvmName("getTextFn") fun getText(): String = text
    var text: String
        get() = etPassword.text.toString()
        set(value) {
            // Detached so that setting the text from code does not call onTextChanged.
            etPassword.removeTextChangedListener(textChangeListener)
            etPassword.setText(value)
            // Puts the cursor after the last character.
            etPassword.setSelection(value.length)
            etPassword.addTextChangedListener(textChangeListener)
        }

    var hint: String
        get() = etPassword.hint.toString()
        set(value) {
            etPassword.hint = value
        }

    @JvmName("setErrorFn") fun setError(value: Boolean) { error = value }
    /**
     * Inverted: a selected field means no error, so error = true clears isSelected.
     */
    var error: Boolean
        get() = !etPassword.isSelected
        set(value) {
            etPassword.isSelected = !value
        }

    init {
        // Inflation must come first, because the synthetic etPassword and btnShowPassword lookups
        // below need the child views.
        View.inflate(context, R.layout.view_password, this)

        val attributes = context.obtainStyledAttributes(attrs, R.styleable.PasswordView, defStyleAttr, 0)

        try {
            // Reads the first PasswordView attribute, and uses the password string resource when
            // it is absent.
            hint = attributes.getString(0) ?: context.getString(R.string.password)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Recycled after the read, whether it succeeded or threw.
        attributes.recycle()

        error = false
        etPassword.addTextChangedListener(textChangeListener)
        etPassword.setOnClickListener { onClickListener?.invoke() }

        // Only the Done action is consumed and reported with the text; other actions return false
        // and get default handling.
        etPassword.setOnEditorActionListener  { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    onTextInputFinished?.invoke(etPassword.text.toString())
                    true
                }
                else -> false
            }
        }

        // Starts masked; onPasswordVisibilityChanged is still null here, so no callback fires.
        changePasswordVisibility(false)

        // Toggle: show the password when it is currently masked
        btnShowPassword.setOnClickListener {
            changePasswordVisibility(etPassword.inputType == (InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT))
        }
    }

    private fun changePasswordVisibility(visibility: Boolean) {
        // Animates the icon and layout change made below.
        TransitionManager.beginDelayedTransition(this)

        onPasswordVisibilityChanged?.invoke(visibility)

        when {
            visibility -> {
                etPassword.inputType = InputType.TYPE_CLASS_TEXT
                if (!isInEditMode) {
                    // The font is set again after each inputType change so both states use the
                    // same font; it is skipped in the layout editor preview.
                    etPassword.typeface = ResourcesCompat.getFont(context, R.font.roboto)
                }
                btnShowPassword.setImageResource(R.drawable.ic_password_hide)
            }
            else -> {
                etPassword.inputType = (InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT)
                if (!isInEditMode) {
                    etPassword.typeface = ResourcesCompat.getFont(context, R.font.roboto)
                }
                btnShowPassword.setImageResource(R.drawable.ic_password_show)
            }
        }

        // Puts the cursor back at the end after the input type change; empty text gives position
        // 0.
        etPassword.setSelection(etPassword.text?.length ?: 0)
    }

    fun showKeyboard() {
        etPassword.showKeyboard()
    }

    fun hideKeyboard() {
        etPassword.hideKeyboard()
    }

    fun addFocusChangeListened(onFocusChanged: (hasFocus: Boolean) -> Unit) {
        // Replaces any focus listener set before, so only one is active at a time.
        etPassword.setOnFocusChangeListener { _, hasFocus ->
            onFocusChanged(hasFocus)
        }
    }

    fun removeFocusChangeListener() {
        etPassword.onFocusChangeListener = null
    }

}
