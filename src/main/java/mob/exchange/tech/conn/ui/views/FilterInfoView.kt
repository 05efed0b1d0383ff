/*
 * Shows a banner that summarises the active report date filter, fading and sliding it in when a
 * filter is set and out when it is cleared. The host passes filters in through setFilter and
 * learns of taps through clickListener. The reset icon clears the banner before it notifies the
 * host. Both animations come from one lazily created AnimationHelper bound to this view.
 */
package mob.exchange.tech.conn.ui.views

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.ui.fragments.reports.filter.FilterData
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.visible

class FilterInfoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Renamed on the JVM because the clickListener property already generates a setClickListener
     * setter with the same signature.
     */
    @JvmName("setClickListenerFn") fun setClickListener(value: FilterInfoClickListener?) { clickListener = value }
    var clickListener: FilterInfoClickListener? = null
    private val filterDates: Array<String>

    init {
        // FilterData.date indexes these labels: 0 all, 1 today, 2 yesterday, 3 one week, 4 custom.
        filterDates = arrayOf(
            context.getString(R.string.all),
            context.getString(R.string.today),
            context.getString(R.string.yesterday),
            context.getString(R.string.one_week),
            context.getString(R.string.custom)
        )
        inflate(context, R.layout.layout_filter_info, this)
        // The view stays hidden until setFilter receives a non-zero date.
        gone()
        setOnClickListener { clickListener?.onFilterViewClicked() }
        findViewById<AppCompatImageView>(R.id.reset_filter).setOnClickListener {
            // The banner is cleared first, so the hide animation has already started when
            // onCloseFilterClicked runs.
            reset()
            clickListener?.onCloseFilterClicked()
        }
    }

    private val animationHelper: AnimationHelper by lazy {
        AnimationHelper(this)
    }

    fun setFilter(filterData: FilterData) {
        if (filterData.date != 0) {
            visible()
            animationHelper.playShowAnimation {
                visible()
            }
            // The date must stay within 0..4, because it indexes filterDates directly.
            val dateName = filterDates[filterData.date]
            // Today and yesterday show only the start date, while one week and custom show "start
            // - end", each part formatted with dateFormatForFilter.
            val filterText = when (filterData.date) {
                1, 2 -> Formatter.dateFormatForFilter.format(filterData.startDate)
                3, 4 -> "${Formatter.dateFormatForFilter.format(filterData.startDate)} - ${Formatter.dateFormatForFilter.format(filterData.endDate)}"
                else -> ""
            }
            findViewById<AppCompatTextView>(R.id.filter_data).text = "$dateName: $filterText"
        } else {
            // The banner hides only if it is currently visible, so clearing an already hidden
            // banner plays no animation, and gone() waits for the fade-out to finish.
            if (visibility == VISIBLE) {
                animationHelper.playHideAnimation {
                    gone()
                }
            }
        }

    }

    fun reset() {
        // Delegates to setFilter with a default FilterData, so the banner hides only if that
        // default date is 0.
        setFilter(FilterData())
    }

    interface FilterInfoClickListener {
        fun onFilterViewClicked()
        fun onCloseFilterClicked()
    }

    /**
     * Builds one show set and one hide set on the given view, each pairing an alpha animator with
     * a vertical translation animator and running for 200 ms.
     */
    inner class AnimationHelper(view: View) {
        private val fadeOutAnimation = ObjectAnimator.ofFloat(view, View.ALPHA, 0F)
        private val fadeInAnimation = ObjectAnimator.ofFloat(view, View.ALPHA, 1F)
        /**
         * Hiding moves the view down by VERTICAL_SHIFT while fading it to transparent, and showing
         * returns it to zero offset and full opacity.
         */
        private val slideDownAnimation = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, VERTICAL_SHIFT)
        private val slideUpAnimation = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0f)
        private val hideInterpolator = DecelerateInterpolator()
        private val showInterpolator = AccelerateInterpolator()
        private val showAnimation = AnimatorSet().apply {
            playTogether(fadeInAnimation, slideUpAnimation)
            duration = ANIMATION_DURATION
            interpolator = showInterpolator

        }
        private val hideAnimation = AnimatorSet().apply {
            playTogether(fadeOutAnimation, slideDownAnimation)
            duration = ANIMATION_DURATION
            interpolator = hideInterpolator
        }

        fun playShowAnimation(startAction: () -> Unit) {
            // startAction runs when the set starts, and the other callbacks do nothing.
            showAnimation.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    startAction()
                }

                override fun onAnimationEnd(animation: Animator) {

                }

                override fun onAnimationCancel(animation: Animator) {

                }

                override fun onAnimationRepeat(animation: Animator) {

                }
            })
            showAnimation.start()
        }

        fun playHideAnimation(endAction: () -> Unit) {
            hideAnimation.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                }

                // endAction runs only after the fade-out finishes, so the view stays laid out
                // while it animates.
                override fun onAnimationEnd(animation: Animator) {
                    endAction()
                }

                override fun onAnimationCancel(animation: Animator) {

                }

                override fun onAnimationRepeat(animation: Animator) {

                }
            })
            hideAnimation.start()
        }
    }

    companion object {
        /**
         * A shift in pixels, since ObjectAnimator on TRANSLATION_Y takes raw pixels, and a
         * duration in milliseconds.
         */
        private const val VERTICAL_SHIFT = 40F
        private const val ANIMATION_DURATION = 200L
    }
}
