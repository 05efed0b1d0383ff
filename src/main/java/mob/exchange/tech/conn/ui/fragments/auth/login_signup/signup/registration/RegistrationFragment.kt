/*
 * Runs the sign-up screen: the email and password fields decide whether the sign-up button is
 * enabled, a password pop-up checks the password as it is typed, and the button or finishing
 * password input sends the credentials to RegistrationViewModel. The fragment observes the view
 * model's RegistrationState. Each render shows or hides the email error, may show a toast, and
 * then either moves to the confirmation, OTP-input or OTP-creation step or updates the button's
 * progress. The password focus listener is attached in onResume and removed in onPause, together
 * with the pop-up.
 */
package mob.exchange.tech.conn.ui.fragments.auth.login_signup.signup.registration

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View

import kotlinx.android.synthetic.main.fragment_registration.*

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.auth.login_signup.LoginRegFragment
import mob.exchange.tech.conn.ui.fragments.auth.login_signup.OtpCreationProvider
import mob.exchange.tech.conn.ui.fragments.auth.login_signup.signup.resend.RegistrationResendFragment
import mob.exchange.tech.conn.ui.fragments.auth.otp.login.LoginOtpFragment
import mob.exchange.tech.conn.ui.fragments.auth.view.PasswordPopUpWindow
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.SharedActions
import mob.exchange.tech.conn.utils.extensions.color
import mob.exchange.tech.conn.utils.extensions.showToast
import org.koin.androidx.viewmodel.ext.android.getViewModel

class RegistrationFragment : BaseFragmentNavigation(R.layout.fragment_registration), OtpCreationProvider {
    /**
     * Resolved through Koin on first access, so it must not be read before the fragment is
     * attached.
     */
    private val viewModel by lazy { getViewModel<RegistrationViewModel>() }
    /**
     * Created lazily with requireContext; it also holds the password-validity flag that
     * toggleSignUpAvailability reads.
     */
    internal val popUpWindow by lazy { PasswordPopUpWindow(requireContext()) }
    /**
     * Null when the parent is not a LoginRegFragment, and then the OTP-creation branch of
     * renderState does nothing.
     */
    private val rootFragment by lazy { (parentFragment as? LoginRegFragment) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setTermOfUseText()
        // Sets the button's initial enabled state before any text-change listener fires.
        toggleSignUpAvailability()
        setupEmailView()
        setupPasswordView()

        btnSignUp.setOnButtonClicked {
            viewEmail.setSuggestionVisibility(visible = false, withAnimation = true)
            signUp()
        }

        viewModel.state.observe(viewLifecycleOwner) { renderState(it) }
    }

    override fun onResume() {
        super.onResume()
        // On focus the pop-up waits for the email view's animation to end before it shows at the
        // password field, and losing focus closes it.
        viewPassword.addFocusChangeListened { hasFocus ->
            if(hasFocus) {
                viewEmail.doOnEndAnimationOrNow {
                    popUpWindow.show(viewPassword)
                    popUpWindow.checkPassword(viewPassword.text)
                }
            } else {
                popUpWindow.dismiss()
            }
        }
    }

    override fun onPause() {
        super.onPause()

        viewEmail.cancelEndAnimationTask()
        viewPassword.removeFocusChangeListener()
        popUpWindow.dismiss()
    }

    /**
     * Called through OtpCreationProvider with an OTP access token, which the view model uses to
     * log in.
     */
    override fun setOtpAccessToken(accessToken: String) {
        viewModel.login(accessToken)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the view model's running task when the view is torn down.
        viewModel.cancelTask()
    }

    private fun renderState(state: RegistrationState) {
        // The email error and the toast are handled on every render, before any navigation is
        // chosen.
        viewEmail.setErrorVisibility(state.emailIsIncorrect.once, withAnimation = true)

        if(state.error.once) { showToast(R.string.something_went_wrong) }

        when {
            // At most one branch runs, checked in this order: confirmation, OTP input, OTP
            // creation. The button progress changes only when none of the three flags reads true.
            state.goToConfirmation.once -> run {
                Navigation.goForward(RegistrationResendFragment.getInstance(state.email))
            }
            state.goToOtpInput.once -> run {
                Navigation.goForward(LoginOtpFragment.getInstance(state.email, state.password))
            }
            state.goToOtpCreation.once -> run {
                rootFragment?.openOtpCreation()
            }
            else -> run { btnSignUp.setProgress(state.inProgress) }
        }
    }

    private fun signUp() {
        viewEmail.hideKeyboard()
        viewPassword.hideKeyboard()
        popUpWindow.dismiss()

        AnalyticsManager.sendEvent(AnalyticsManager.Event.AuthSignupSignup)

        // Reads the current text. The same path runs from the button and from finishing password
        // input.
        val email = viewEmail.text
        val password = viewPassword.text
        viewModel.signUp(email, password)
    }

    private fun setupEmailView() {
        viewEmail.setOnTextChanged {
            toggleSignUpAvailability()
            viewEmail.setErrorVisibility(visible = false, withAnimation = true)
        }
        // Finishing email input moves focus and keyboard to the password field.
        viewEmail.setOnTextInputFinished { viewPassword.showKeyboard() }
    }

    private fun setupPasswordView() {
        viewPassword.setOnClickListener {
            popUpWindow.show(viewPassword)
            popUpWindow.checkPassword(viewPassword.text)
        }
        viewPassword.setOnTextInputFinished { signUp() }
        viewPassword.setOnTextChanged {
            popUpWindow.checkPassword(it)
            toggleSignUpAvailability()
        }
        viewPassword.setOnPasswordVisibilityChanged {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.AuthSignupEye, it)
        }
    }

    private fun toggleSignUpAvailability() {
        // Enabled only when the email is non-empty and the pop-up reports a valid password. For
        // example, a typed email with an invalid password leaves the button disabled.
        btnSignUp.setButtonIsEnable(viewEmail.text.isNotEmpty() && popUpWindow.passwordIsValid)
    }

    private fun setTermOfUseText() {
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.AuthSignupTOS)
                SharedActions.openURL(R.string.url_terms_of_use_generated, requireContext())
            }

            // Draws the link in the primary color and without the default underline.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
                ds.color = requireContext().color(R.color.primary)
            }
        }

        // The layout text is a format string; the inserted keyword becomes the clickable link
        val keyword = getString(R.string.terms_of_use_registration)
        val text = String.format(tvTermOfUse.text.toString(), keyword)
        val start = text.indexOf(keyword)
        val end = start + keyword.length

        // Without LinkMovementMethod the span would be drawn but would not receive taps.
        tvTermOfUse.movementMethod = LinkMovementMethod.getInstance()
        tvTermOfUse.text = SpannableString(text).apply {
            setSpan(clickableSpan, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        }
    }
}
