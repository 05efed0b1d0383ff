/*
 * Provides an email input field with a clear button, a suggestion row and an error label, where
 * the suggestion and error rows exclude each other and each sets this view's own layout height.
 * Edits pass through textChangeListener, which toggles suggestions and the clear button and
 * forwards the text to onTextChanged. The IME next action reports the text to onTextInputFinished.
 * An animated show first grows the height and then fades the row in, while a hide fades out first
 * and then shrinks. Every step shares currentAnimation, and doOnEndAnimationOrNow defers work
 * until the last step of the chain ends.
 */
package mob.exchange.tech.conn.ui.fragments.auth.view.email

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import kotlinx.android.synthetic.main.view_email.view.*
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.utils.extensions.dip
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.hideKeyboard
import mob.exchange.tech.conn.utils.extensions.showKeyboard
import mob.exchange.tech.conn.utils.extensions.visible
import mob.exchange.tech.conn.utils.inputlistener.EditTextChangedListener

class EmailView : FrameLayout {

    /**
     * When viewSuggestion reports that it contains the typed text, suggestions are hidden;
     * otherwise they are shown and given the text. The clear button is gone only for empty text.
     */
    private val textChangeListener = EditTextChangedListener { text ->
        if (viewSuggestion.contains(text)) {
            setSuggestionVisibility(false, true)
        } else {
            setSuggestionVisibility(true, true)
            viewSuggestion.textIsChanged(text)
        }
        if (text.isEmpty()) {
            btnClear.gone()
        } else {
            btnClear.visible()
        }
        onTextChanged?.invoke(text)
    }

    /**
     * Both flags start true so the constructor's visibility calls are not skipped by their
     * equality guards; after those calls both are false and the height is collapsed.
     */
    var suggestionIsVisible = true
        private set
    var errorIsVisible = true
        private set

    private var currentAnimation: ValueAnimator? = null

    /**
     * Holds at most one deferred callback, run when an expand or collapse chain finishes.
     */
    private var onEndAnimation: (() -> Unit)? = null

    /**
     * Sizes are in dp and are converted to pixels with dip(), except in the layout editor preview,
     * where the raw numbers are used.
     */
    internal val heightCollapsed = if (!isInEditMode) COLLAPSED_SIZE.dip() else COLLAPSED_SIZE

    private val heightWithError = if (!isInEditMode) WITH_ERROR_SIZE.dip() else WITH_ERROR_SIZE

    private val heightWithSuggestion = if (!isInEditMode) WITH_SUGGESTION_SIZE.dip() else WITH_SUGGESTION_SIZE

    /**
     * The explicit setter would clash with the property's own JVM setter, so JvmName gives it a
     * distinct name; Kotlin callers can use either form.
     */
    @JvmName("setOnTextChangedFn") fun setOnTextChanged(value: ((String) -> Unit)?) { onTextChanged = value }
    var onTextChanged: ((String) -> Unit)? = null
    @JvmName("setOnTextInputFinishedFn") fun setOnTextInputFinished(value: ((String) -> Unit)?) { onTextInputFinished = value }
    var onTextInputFinished: ((String) -> Unit)? = null

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {

        inflate(context, R.layout.view_email, this)

        val typedArray = context.obtainStyledAttributes(
            attrs,
            R.styleable.EmailView,
            defStyleAttr,
            0
        )

        // recycle sits after the catch, so the typed array is released even when reading an
        // attribute throws.
        try {
            // Falls back to R.string.email when the layout gives no emailHint.
            hint = typedArray.getString(R.styleable.EmailView_emailHint)
                ?: context.getString(R.string.email)
            setSuggestionVisibility(
                typedArray.getBoolean(R.styleable.EmailView_isEnableSuggestion, false),
                false
            )
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        typedArray.recycle()
        setErrorVisibility(false, false)

        btnClear.setOnClickListener {
            etEmail.setText("")
        }
        btnClear.gone()
        etEmail.addTextChangedListener(textChangeListener)
        // Only IME_ACTION_NEXT is consumed; other actions return false and keep their default
        // handling.
        etEmail.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                onTextInputFinished?.invoke(etEmail.text.toString())
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }

        // Gaining focus shows suggestions unless the current text is already contained; losing
        // focus always hides them.
        etEmail.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && !viewSuggestion.contains(text))
                setSuggestionVisibility(true, true)
            else if (!hasFocus) {
                setSuggestionVisibility(false, true)
            }
        }

        viewSuggestion.setEmailIsClicked {
            val builder = (etEmail.text ?: "")
            val index = builder.indexOf("@")
            if (index == -1)
                text = "$text@$it"
            else
                text = builder.replaceRange(index + 1, text.length, it).toString()
            // The text setter bypasses textChangeListener, so the suggestions must be hidden here
            // explicitly.
            setSuggestionVisibility(false, true)
        }
    }

    /**
     * The setter detaches the listener while writing, so programmatic text triggers neither
     * suggestion updates nor onTextChanged, and it moves the cursor to the end.
     */
    var text: String
        get() = etEmail.text.toString()
        set(value) {
            etEmail.apply {
                removeTextChangedListener(textChangeListener)
                setText(value)
                setSelection(value.length)
                addTextChangedListener(textChangeListener)
                if (value.isNotEmpty()) {
                    btnClear.visible()
                }
            }
        }

    var hint: String
        get() = etEmail.hint.toString()
        set(value) {
            etEmail.hint = value
        }

    fun isAnimatedNow(): Boolean = currentAnimation?.isRunning == true

    /**
     * Any earlier pending callback is dropped first, so only the latest one survives.
     */
    fun doOnEndAnimationOrNow(callback: () -> Unit) {
        onEndAnimation = null
        if (isAnimatedNow())
            onEndAnimation = callback
        else
            callback()
    }

    fun cancelEndAnimationTask() {
        onEndAnimation = null
    }

    fun showKeyboard() {
        etEmail.showKeyboard()
    }

    fun hideKeyboard() {
        etEmail.hideKeyboard()
    }

    /**
     * Showing or hiding suggestions also forces the error off at once and cancels the running
     * animation, because both rows share the view's height.
     */
    fun setSuggestionVisibility(visible: Boolean, withAnimation: Boolean = false) {
        if (visible == suggestionIsVisible)
            return

        suggestionIsVisible = visible

        if (errorIsVisible) {
            errorIsVisible = false
            currentAnimation?.cancel()
            // isSelected is true whenever the error label is hidden and false while it is shown.
            etEmail.isSelected = true
            tvEmailError.gone()
        }

        if (withAnimation)
            startSuggestionAnimation(visible)
        else {
            if (visible) {
                changeHeight(heightWithSuggestion)
                viewSuggestion.visible()
            } else {
                changeHeight(heightCollapsed)
                viewSuggestion.gone()
            }
        }
    }

    /**
     * This mirrors setSuggestionVisibility: any visible suggestion row is removed without
     * animation before the error changes.
     */
    fun setErrorVisibility(visible: Boolean, withAnimation: Boolean = false) {
        if (visible == errorIsVisible)
            return

        errorIsVisible = visible

        if (suggestionIsVisible) {
            suggestionIsVisible = false
            currentAnimation?.cancel()
            viewSuggestion.gone()
        }

        if (withAnimation)
            startErrorAnimation(visible)
        else {
            if (visible) {
                changeHeight(heightWithError)
                tvEmailError.visible()
                etEmail.isSelected = false
            } else {
                changeHeight(heightCollapsed)
                tvEmailError.gone()
                etEmail.isSelected = true
            }
        }
    }

    private fun startSuggestionAnimation(visible: Boolean) {
        if (visible)
            startExpandAnimation(viewSuggestion, heightWithSuggestion)
        else
            startCollapsedAnimation(viewSuggestion, heightWithSuggestion)
    }

    private fun startErrorAnimation(visible: Boolean) {
        // The selected state flips before the animation starts, not when it ends.
        etEmail.isSelected = !visible

        if (visible)
            startExpandAnimation(tvEmailError, heightWithError)
        else
            startCollapsedAnimation(tvEmailError, heightWithError)
    }

    /**
     * For suggestions the height goes from 40dp to 80dp over 250ms and the row then fades from 0
     * to 1 over another 250ms, so the deferred callback runs after about 500ms.
     */
    private fun startExpandAnimation(visibilityView: View?, endHeight: Int) {
        startBoundsAnimation(heightCollapsed, endHeight) {
            visibilityView?.visible()
            startVisibilityAnimation(true, visibilityView) {
                onEndAnimation()
            }
        }
    }

    /**
     * Runs in reverse order: the fade comes first, then the row is removed from layout, and only
     * then does the height shrink.
     */
    private fun startCollapsedAnimation(visibilityView: View?, endHeight: Int) {
        startVisibilityAnimation(false, visibilityView) {
            visibilityView?.gone()
            startBoundsAnimation(endHeight, heightCollapsed) {
                onEndAnimation()
            }
        }
    }

    /**
     * Any running step is cancelled first. Android's cancel also calls onAnimationEnd, so a
     * cancelled step still runs its onEnd continuation.
     */
    internal fun startBoundsAnimation(start: Int, end: Int, onEnd: (Animator) -> Unit = {}) {

        currentAnimation?.cancel()
        currentAnimation = ValueAnimator.ofInt(start, end).apply {
            duration = ANIMATION_DURATION
            addUpdateListener {
                // Each frame writes the interpolated height into layoutParams.
                changeHeight(it.animatedValue as Int)
            }

            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {}

                override fun onAnimationCancel(animator: Animator) {}

                override fun onAnimationRepeat(animator: Animator) {}

                override fun onAnimationEnd(animator: Animator) {
                    onEnd(animator)
                }
            })

            start()
        }
    }

    internal fun startVisibilityAnimation(
        show: Boolean,
        view: View?,
        onEnd: (Animator) -> Unit = {}
    ) {
        // Each fade replaces currentAnimation, which is the animator that isAnimatedNow checks.
        currentAnimation?.cancel()
        currentAnimation =
            if (show) ValueAnimator.ofFloat(0F, 1F)
            else ValueAnimator.ofFloat(1F, 0F)

        currentAnimation?.apply {
            duration = ANIMATION_DURATION
            addUpdateListener {
                view?.alpha = it.animatedValue as Float
            }

            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {}

                override fun onAnimationCancel(animator: Animator) {}

                override fun onAnimationRepeat(animator: Animator) {}

                override fun onAnimationEnd(animator: Animator) {
                    onEnd(animator)
                }
            })

            start()
        }
    }

    /**
     * The callback is cleared after it runs, so it fires at most once.
     */
    internal fun onEndAnimation() {
        onEndAnimation?.run {
            invoke()
            onEndAnimation = null
        }
    }

    private fun changeHeight(height: Int) {
        // Does nothing while layoutParams is null, which is the case before the view is attached.
        // Reassigning the params requests a new layout.
        layoutParams?.let {
            it.height = height
            layoutParams = it
        }
    }

    companion object {
        /**
         * Applied to each single step, so a full expand or collapse chain takes twice this time.
         */
        const val ANIMATION_DURATION = 250L
    }
}

/**
 * Heights in dp for the collapsed field alone, with the error label, and with the suggestion row.
 */
private const val COLLAPSED_SIZE = 40
private const val WITH_ERROR_SIZE = 64
private const val WITH_SUGGESTION_SIZE = 80
