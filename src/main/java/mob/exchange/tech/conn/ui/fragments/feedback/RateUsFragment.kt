/*
 * Shows a non-cancelable rating dialog and turns the user's choice into stored rate-us
 * preferences, analytics events and, for two buttons, an outside activity. Each star tap goes
 * through changeUi, which restyles the rate and report buttons, swaps the hint text, and fills or
 * dims the five stars by the rating's ordinal. The rate and report buttons turn off future
 * prompts, launch the Play Store or the support page, then dismiss; never-ask only turns prompts
 * off. Closing the first step reveals an ask-later step whose two buttons store the current time
 * and zero the session counter instead. Every handler reaches its views through requireView, so
 * they work only while the view inflated in onCreateView exists.
 */
package mob.exchange.tech.conn.ui.fragments.feedback

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.LinearInterpolator
import android.view.animation.ScaleAnimation

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import org.koin.android.ext.android.inject

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.data.storage.prefs.PreferencesManager
import mob.exchange.tech.conn.utils.AnalyticsManager

class RateUsFragment : DialogFragment() {

    companion object {
        const val SHOW_DELAY = 60000L
        const val TAG = "rate_us"
    }

    /**
     * Resolved lazily from Koin on first access; the button handlers below are the only places
     * this dialog writes its rate-us flags.
     */
    private val prefs by inject<PreferencesManager>()

    /**
     * Declaration order matters: fillStars treats the ordinal (0 to 4) as the index of the last
     * filled star, matching the order of the one to five star views.
     */
    enum class RateSystem {
        ONE_STAR, TWO_STARS, THREE_STARS, FOUR_STARS, FIVE_STARS
    }

    /**
     * Holds one AnimationSet that is started on every star being filled, so all filled stars pulse
     * together.
     */
    inner class RateUsAnimationHelper {

        /**
         * Builds a 200 ms pulse around each view's centre: the first scale grows from 1 to 1.1
         * over 100 ms, and the second shrinks back from 1.1 to 1 over the next 100 ms.
         */
        val starPressAnimation = AnimationSet(true).also { set ->
            ScaleAnimation(
                1f, 1.1f, 1f, 1.1f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
            ).also {
                it.duration = 100 // animation duration in milliseconds
                set.addAnimation(it)
            }
            ScaleAnimation(
                1.1f, 1f, 1.1f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
            ). also {
                it.duration = 100 // animation duration in milliseconds
                // Without this offset both scales would run at once instead of one after the
                // other.
                it.startOffset = 100
                set.addAnimation(it)
            }
            set.fillAfter = false // If set to true, the animation transformation is applied to the View after the animation is over.
            set.interpolator = LinearInterpolator() // You can use AccelerateInterpolator and other interpolators.
        }

    }

    /**
     * Created with the fragment, so the same animation object is reused on every star tap.
     */
    private val animationHelper = RateUsAnimationHelper()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called in onCreate because DialogFragment reads the style when it builds the dialog;
        // theme 0 keeps the default theme for that style.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0)

        // Sent on every onCreate, so a dialog recreated by the system reports another show.
        AnalyticsManager.sendEvent(AnalyticsManager.Event.RateUsShow)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // attachToRoot is false because DialogFragment places the returned view into its own
        // dialog.
        return inflater.inflate(R.layout.fragment_rate_us, container, false)
    }

    override fun onStart() {
        super.onStart()
        // Done in onStart, when the dialog window exists, to stretch the dialog to full width
        // while its height follows the content.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The first show counts as used as soon as the view is built, whichever button is pressed
        // later.
        prefs.firstRateUsShow = false
        // Back presses and outside touches no longer close the dialog, so only the buttons below
        // can dismiss it.
        isCancelable = false

        // Each star passes its own rating to changeUi; the ids one to five must stay in step with
        // RateSystem's order.
        requireView().findViewById<AppCompatImageView>(R.id.one).setOnClickListener {
            changeUi(RateSystem.ONE_STAR)
        }
        requireView().findViewById<AppCompatImageView>(R.id.two).setOnClickListener {
            changeUi(RateSystem.TWO_STARS)
        }
        requireView().findViewById<AppCompatImageView>(R.id.three).setOnClickListener {
            changeUi(RateSystem.THREE_STARS)
        }
        requireView().findViewById<AppCompatImageView>(R.id.four).setOnClickListener {
            changeUi(RateSystem.FOUR_STARS)
        }
        requireView().findViewById<AppCompatImageView>(R.id.five).setOnClickListener {
            changeUi(RateSystem.FIVE_STARS)
        }

        // Sending the user to the store also stops all future prompts, whatever star is selected.
        requireView().findViewById<AppCompatTextView>(R.id.rate).setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.RateUsGooglePlay)
            prefs.shouldShowRateUs = false
            openGooglePlayStore()
            dismiss()
        }

        requireView().findViewById<AppCompatTextView>(R.id.report).setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.RateUsFeedback)
            prefs.shouldShowRateUs = false
            openSupport()
            dismiss()
        }

        // Only switches steps; no preference changes until a button on the ask-later step is
        // pressed.
        requireView().findViewById<AppCompatImageView>(R.id.close_rate_step).setOnClickListener {
            requireView().findViewById<ConstraintLayout>(R.id.rate_step).visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.ask_later_step).visibility = View.VISIBLE
        }

        // Postpones rather than cancels: shouldShowRateUs stays as it is, while the stored time
        // and the zeroed session counter give later code a new starting point. The ask-later text
        // button below does the same.
        requireView().findViewById<AppCompatImageView>(R.id.close_later_step).setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.RateUsAskLater)
            prefs.firstRateUsShow = false
            prefs.rateUsLastAppearanceTime = System.currentTimeMillis()
            prefs.sessionCountAfterLastRateUs = 0
            dismiss()
        }

        requireView().findViewById<AppCompatTextView>(R.id.ask_later).setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.RateUsAskLater)
            prefs.firstRateUsShow = false
            prefs.rateUsLastAppearanceTime = System.currentTimeMillis()
            prefs.sessionCountAfterLastRateUs = 0
            dismiss()
        }
        // Turns prompts off without storing a time or resetting the session counter.
        requireView().findViewById<AppCompatTextView>(R.id.never_ask).setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.RateUsNeverAsk)
            prefs.shouldShowRateUs = false
            dismiss()
        }
    }

    /**
     * Runs on every star tap, so the last tap decides the look of the buttons, the hint and the
     * stars.
     */
    private fun changeUi(rate: RateSystem) {
        toggleButtonVisibility(rate)
        changeFeedbackHint(rate)
        fillStars(rate)
    }

    /**
     * Both buttons become visible on any rating. One to three stars give the report button the
     * accent style and tone down rate; four stars swap those styles; five stars keep report toned
     * down and give rate the bg_google_play background.
     */
    private fun toggleButtonVisibility(stars: RateSystem) {
        requireView().findViewById<AppCompatTextView>(R.id.rate).visibility = View.VISIBLE
        requireView().findViewById<AppCompatTextView>(R.id.report).visibility = View.VISIBLE
        when (stars) {
            RateSystem.ONE_STAR, RateSystem.TWO_STARS, RateSystem.THREE_STARS -> {
                requireView().findViewById<AppCompatTextView>(R.id.rate).background =
                    requireContext().getDrawable(R.drawable.bg_ask_later)
                requireView().findViewById<AppCompatTextView>(R.id.rate).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.textHeader
                    )
                )
                requireView().findViewById<AppCompatTextView>(R.id.report).background =
                    requireContext().getDrawable(R.drawable.bg_leave_feedback)
                requireView().findViewById<AppCompatTextView>(R.id.report).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.textAccent
                    )
                )
            }
            RateSystem.FOUR_STARS -> {
                requireView().findViewById<AppCompatTextView>(R.id.rate).background =
                    requireContext().getDrawable(R.drawable.bg_leave_feedback)
                requireView().findViewById<AppCompatTextView>(R.id.rate).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.textAccent
                    )
                )
                requireView().findViewById<AppCompatTextView>(R.id.report).background =
                    requireContext().getDrawable(R.drawable.bg_ask_later)
                requireView().findViewById<AppCompatTextView>(R.id.report).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.textHeader
                    )
                )
            }
            RateSystem.FIVE_STARS -> {
                requireView().findViewById<AppCompatTextView>(R.id.rate).background =
                    requireContext().getDrawable(R.drawable.bg_google_play)
                requireView().findViewById<AppCompatTextView>(R.id.rate).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.textAccent
                    )
                )
                requireView().findViewById<AppCompatTextView>(R.id.report).background =
                    requireContext().getDrawable(R.drawable.bg_ask_later)
                requireView().findViewById<AppCompatTextView>(R.id.report).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.textHeader
                    )
                )
            }
        }
    }

    /**
     * Picks a hint string per rating; the color is primary for one to four stars and highlight
     * only for five.
     */
    private fun changeFeedbackHint(stars: RateSystem) {
        when (stars) {
            RateSystem.ONE_STAR -> {
                requireView().findViewById<AppCompatTextView>(R.id.feedback_hint).text =
                    requireContext().getString(R.string.rate_hint_one)
                requireView().findViewById<AppCompatTextView>(R.id.feedback_hint).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.primary
                    )
                )
            }
            RateSystem.TWO_STARS -> {
                requireView().findViewById<AppCompatTextView>(R.id.feedback_hint).text =
                    requireContext().getString(R.string.rate_hint_two)
                requireView().findViewById<AppCompatTextView>(R.id.feedback_hint).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.primary
                    )
                )
            }
            RateSystem.THREE_STARS -> {
                requireView().findViewById<AppCompatTextView>(R.id.feedback_hint).text =
                    requireContext().getString(R.string.rate_hint_three)
                requireView().findViewById<AppCompatTextView>(R.id.feedback_hint).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.primary
                    )
                )
            }
            RateSystem.FOUR_STARS -> {
                requireView().findViewById<AppCompatTextView>(R.id.feedback_hint).text =
                    requireContext().getString(R.string.rate_hint_four)
                requireView().findViewById<AppCompatTextView>(R.id.feedback_hint).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.primary
                    )
                )
            }
            RateSystem.FIVE_STARS -> {
                requireView().findViewById<AppCompatTextView>(R.id.feedback_hint).text =
                    requireContext().getString(R.string.rate_hint_five)
                requireView().findViewById<AppCompatTextView>(R.id.feedback_hint).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.highlight
                    )
                )
            }
        }
    }

    /**
     * Resets all five stars to unchecked and fully opaque first, so choosing a lower rating after
     * a higher one clears the extra stars.
     */
    private fun fillStars(rate: RateSystem) {
        listOf(
            requireView().findViewById<AppCompatImageView>(R.id.one),
            requireView().findViewById<AppCompatImageView>(R.id.two),
            requireView().findViewById<AppCompatImageView>(R.id.three),
            requireView().findViewById<AppCompatImageView>(R.id.four),
            requireView().findViewById<AppCompatImageView>(R.id.five)
        ).onEach {
            it.setImageResource(R.drawable.ic_star_unchecked)
            it.alpha = 1f
        }.forEachIndexed { index, imageView ->
            val image = if (rate == RateSystem.FIVE_STARS) {
                R.drawable.ic_star_gold
            } else {
                R.drawable.ic_star_checked
            }
            // Stars up to the chosen ordinal get the filled image and the pulse. For FOUR_STARS
            // (ordinal 3), indices 0 to 3 are filled; FIVE_STARS fills all five in gold.
            if (index <= rate.ordinal) {
                imageView.setImageResource(image)
                imageView.startAnimation(animationHelper.starPressAnimation)
            }
            // Stars past the rating are half-transparent; for FOUR_STARS only index 4 is dimmed,
            // and for FIVE_STARS the range 5..4 is empty, so none are.
            if (index in (rate.ordinal + 1)..4) {
                imageView.alpha = 0.5f
            }
        }
    }

    /**
     * Opens the support address from a string resource in a separate task that is kept out of the
     * back stack history.
     */
    private fun openSupport() {
        val uri: Uri = Uri.parse(getString(R.string.url_support_generated))
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        goToMarket.addFlags(
            Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK
        )
        startActivity(goToMarket)
    }

    private fun openGooglePlayStore() {
        // The market scheme targets an installed store app, using this app's own package name as
        // the listing id.
        val uri: Uri = Uri.parse("market://details?id=${requireContext().packageName}")
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        goToMarket.addFlags(
            Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK
        )
        try {
            startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            // If no activity handles the market link, the same listing opens as a web page
            // instead, without the extra task flags.
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=${requireContext().packageName}")
                )
            )
        }
    }
}
