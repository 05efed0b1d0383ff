/*
 * An auth screen view that tells the user to check their email. It inflates a layout with a title,
 * a description, either a list of steps or a single text, a resend button with a countdown and a
 * progress indicator, and a footer link to support. Init reads XML attributes to fill the title,
 * description and footer and to choose between steps and single text. Callers then drive email,
 * countdown, progress and callbacks through the properties or their Fn-named setters.
 */
package mob.exchange.tech.conn.ui.fragments.auth.view

import android.content.Context
import android.content.res.Resources
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import kotlinx.android.synthetic.main.view_resend_email.view.*

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.utils.SharedActions
import mob.exchange.tech.conn.utils.extensions.color
import mob.exchange.tech.conn.utils.extensions.dip
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.visible

import timber.log.Timber

/**
 * Used by setDescription only when the email is null, which happens only for the first render from
 * init.
 */
private const val DEFAULT_EMAIL = "your email"

class ResendEmailView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * The JVM name is changed because the email property's setter already compiles to
     * setEmail(String); both routes end in the setter below.
     */
    @JvmName("setEmailFn") fun setEmail(value: String) { email = value }
    var email: String = ""
        set(value) {
            field = value
            // Rebuilds the text with the description read from attributes in init; an empty string
            // is highlighted as is and is not replaced by the placeholder.
            setDescription(value, description)
        }

    var stepsIsVisible: Boolean = true
        set(value) {
            field = value
            toggleStepsVisibility(value)
        }

    var resendIsVisible: Boolean = false
        set(value) {
            field = value
            if (value) btnResend.visible() else btnResend.gone()
        }

    @JvmName("setResendProgressFn") fun setResendProgress(value: Boolean) { resendProgress = value }
    var resendProgress: Boolean = false
        set(value) {
            field = value
            if (value) progressResend.visible() else progressResend.gone()
        }

    @JvmName("setCountDownTextFn") fun setCountDownText(value: String) { countDownText = value }
    /**
     * Has no backing field; the countDown TextView holds the value, so the getter reads it back
     * with safe calls.
     */
    var countDownText: String
        set(value) {
            // An empty value means no countdown is running, so the counter hides and the resend
            // label takes the primary color; any other value shows the counter and mutes the
            // label.
            if (value.isEmpty()) {
                countDown.gone()
                tvResend.setTextColor(context.color(R.color.primary))
            } else {
                countDown.visible()
                tvResend.setTextColor(context.color(R.color.textPrimary))
            }
            countDown.text = value
        }
        get() {
            return countDown?.text?.toString().orEmpty()
        }
    @JvmName("setOnResendFn") fun setOnResend(value: (() -> Unit)?) { onResend = value }
    var onResend: (() -> Unit)? = null
    @JvmName("setOnSupportClickFn") fun setOnSupportClick(value: (() -> Unit)?) { onSupportClick = value }
    var onSupportClick: (() -> Unit)? = null

    private var description: String = ""

    init {
        inflate(context, R.layout.view_resend_email, this)
        orientation = VERTICAL

        // Recycled after the try block, so it is released even when reading fails.
        val a = context.obtainStyledAttributes(attrs, R.styleable.ResendEmailView, defStyleAttr, 0)

        try {
            val title = a.getString(R.styleable.ResendEmailView_resend_title).orEmpty()
            setTitle(title)

            description = a.getString(R.styleable.ResendEmailView_resend_description).orEmpty()
            setDescription(null, description)

            val footer = a.getString(R.styleable.ResendEmailView_resend_footer).orEmpty()
            setFooter(footer)

            // Assigned through the property so its setter shows or hides the button.
            this.resendIsVisible = a.getBoolean(R.styleable.ResendEmailView_resend, false)

            val singleText = a.getString(R.styleable.ResendEmailView_resend_single_text).orEmpty()
            // A non-empty single text replaces the steps title and container.
            if (singleText.isNotEmpty()) {
                this.stepsIsVisible = false
                tvSingleText.visible()
                tvSingleText.text = singleText
            } else {
                this.stepsIsVisible = true
                tvSingleText.gone()
            }
        } catch (ex: Exception) {
            // A failure is printed and construction continues, so fields not yet read keep their
            // defaults.
            ex.printStackTrace()
        }

        a.recycle()

        btnResend.setOnClickListener {
            // Taps are ignored while countDown shows any text.
            if (countDownText.isNotEmpty()) return@setOnClickListener
            onResend?.invoke()
        }
    }


    /**
     * Define steps to show after description.
     * */
    fun setSteps(textArray: List<String>) {
        // Inserting at each index keeps list order but places the steps before existing children,
        // so a second call puts its list ahead of the first.
        textArray.forEachIndexed { index, text ->
            stepsContainer.addView(getStepTextView(text), index)
        }
    }

    private fun setTitle(title: String) {
        tvTitle.text = title
    }

    private fun setDescription(email: String?, description: String) {
        val userEmail = email ?: DEFAULT_EMAIL
        val text = context.getString(R.string.resend_email_description, userEmail, description)
        // The span covers the email's first occurrence in the formatted text; for example, an
        // email of 5 characters found at index 10 is colored from 10 to 15.
        val startTextIndex = text.indexOf(userEmail)
        val descriptionText = SpannableString(text).apply {
            setSpan(ForegroundColorSpan(context.color(R.color.textHeader)), startTextIndex, startTextIndex + userEmail.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        }
        tvDescription.text = descriptionText
    }

    private fun setFooter(footer: String) {
        val footerSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                onSupportClick?.invoke()
                // The callback runs first, and the support form opens whether or not a callback is
                // set.
                SharedActions.openSupportForm(context)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // Drops the default link underline and keeps only the primary color.
                ds.isUnderlineText = false
                ds.color = context.color(R.color.primary)
            }
        }
        // For footer "Need help?" (10 characters), startSpan has 11, so the clickable range runs
        // from 11 up to, but not including, the trailing period.
        val startSpan = "$footer "
        val dotEndSpan = context.getString(R.string.contact_our_support_team)
        // Without this movement method the ClickableSpan never receives taps.
        tvFooter.movementMethod = LinkMovementMethod.getInstance()
        tvFooter.text = SpannableString("$startSpan$dotEndSpan.").apply {
            setSpan(footerSpan, startSpan.length, this.length - 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        }
    }

    private fun toggleStepsVisibility(visible: Boolean) {
        if (visible) {
            tvStepsTitle.visible()
            stepsContainer.visible()
        } else {
            tvStepsTitle.gone()
            stepsContainer.gone()
        }
    }

    /**
     * Builds one bullet row per step, with a 12dip top margin and 4dip of extra line spacing.
     */
    private fun getStepTextView(stepText: String) = TextView(context).apply {
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            setMargins(0, 12.dip(), 0, 0)
        }
        text = stepText
        setLineSpacing(4.dip().toFloat(), 1f)
        setTextColor(context.color(R.color.textPrimary))
        try {
            typeface = ResourcesCompat.getFont(context, R.font.roboto_regular)
        } catch (ex: Resources.NotFoundException) {
            // Make app do not crash if a font will not be found.
            Timber.e(ex)
        }
        // The bullet drawable sits left of the text, 10dip from it.
        setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.bd_bullet), null, null, null)
        compoundDrawablePadding = 10.dip()
    }
}
