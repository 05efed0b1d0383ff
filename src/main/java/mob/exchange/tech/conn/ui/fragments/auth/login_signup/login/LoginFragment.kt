/*
 * Runs the login screen: the email and password inputs feed LoginViewModel, and each LoginState it
 * emits is drawn back into the views. Editing either field clears the error display and re-checks
 * whether the login button is enabled. Finishing the email moves focus to the password field, and
 * finishing the password or tapping the button submits. renderState handles the one-shot flags
 * first: a toast, the error highlight, then at most one navigation. It copies email, password and
 * progress into the views only when no navigation happened. As an OtpCreationProvider the fragment
 * passes a received access token to the view model's token login, and it cancels the view model's
 * pending task when its view is destroyed.
 */
package mob.exchange.tech.conn.ui.fragments.auth.login_signup.login

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.transition.TransitionManager
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.auth.login_signup.LoginRegFragment
import mob.exchange.tech.conn.ui.fragments.auth.login_signup.OtpCreationProvider
import mob.exchange.tech.conn.ui.fragments.auth.login_signup.signup.resend.RegistrationResendFragment
import mob.exchange.tech.conn.ui.fragments.auth.otp.login.LoginOtpFragment
import mob.exchange.tech.conn.ui.fragments.auth.password.recovery.email.RecoveryInputEmailFragment
import mob.exchange.tech.conn.ui.fragments.auth.view.PasswordView
import mob.exchange.tech.conn.ui.fragments.auth.view.email.EmailView
import mob.exchange.tech.conn.ui.views.ProgressButtonView
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.extensions.visible
import org.koin.androidx.viewmodel.ext.android.getViewModel

class LoginFragment : BaseFragmentNavigation(R.layout.fragment_login), OtpCreationProvider {

    /**
     * Resolved from Koin on first use, which first happens inside onViewCreated.
     */
    private val viewModel: LoginViewModel by lazy { getViewModel() }
    /**
     * Null when the parent is not a LoginRegFragment; the OTP-creation navigation is then silently
     * skipped.
     */
    private val rootFragment: LoginRegFragment? by lazy { parentFragment as? LoginRegFragment }
    /**
     * Remembers the current error display so showErrorState starts a transition only when
     * visibility actually flips.
     */
    private var errorIsVisible = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Runs before the listeners are attached, so the button starts disabled whenever either
        // field is empty.
        toggleSignUpAvailability()
        requireView().findViewById<EmailView>(R.id.viewEmail)?.apply {
            setOnTextChanged {
                showErrorState(false)
                toggleSignUpAvailability()
            }
            setOnTextInputFinished {
                requireView().findViewById<PasswordView>(R.id.viewPassword).showKeyboard()
            }
        }
        requireView().findViewById<PasswordView>(R.id.viewPassword)?.apply {
            setOnTextChanged {
                showErrorState(false)
                toggleSignUpAvailability()
            }
            setOnTextInputFinished { login() }
            setOnPasswordVisibilityChanged { AnalyticsManager.sendEvent(AnalyticsManager.Event.AuthLoginEye, it) }
        }
        requireView().findViewById<ProgressButtonView>(R.id.btnLogin).setOnButtonClicked { login() }
        requireView().findViewById<TextView>(R.id.btnReset).setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.AuthResetPass)
            Navigation.goForward(RecoveryInputEmailFragment.getInstance(false))
        }
        // Bound to viewLifecycleOwner so state updates stop reaching views after onDestroyView.
        viewModel.state.observe(viewLifecycleOwner) { renderState(it) }
    }

    /**
     * Token entry point from OtpCreationProvider: it calls the view model's access-token overload
     * of login instead of sending credentials.
     */
    override fun setOtpAccessToken(accessToken: String) {
        viewModel.login(accessToken)
    }

    /**
     * Closes both keyboards and the email suggestions, then sends the text currently in the views
     * rather than the values held in state.
     */
    private fun login() {
        requireView().findViewById<EmailView>(R.id.viewEmail).apply {
            hideKeyboard()
            setSuggestionVisibility(false, true)
        }
        requireView().findViewById<PasswordView>(R.id.viewPassword).hideKeyboard()

        AnalyticsManager.sendEvent(AnalyticsManager.Event.AuthLoginLogin)
        viewModel.login(requireView().findViewById<EmailView>(R.id.viewEmail).text, requireView().findViewById<PasswordView>(R.id.viewPassword).text)
    }

    private fun renderState(state: LoginState) {
        // The toast and error checks come before navigation, so they still run when the same state
        // also navigates.
        if (state.error.once) showToast(R.string.something_went_wrong)
        if (state.dataIsInvalid.once) showErrorState(true)
        // Each navigation branch returns early, so the field and progress updates below are
        // skipped. Only the first true flag navigates, in the order email confirmation, OTP, OTP
        // creation.
        if (state.goToEmailConfirmation.once) {
            Navigation.goForward(RegistrationResendFragment.getInstance(state.email))
            return
        }
        if (state.goToOtp.once) {
            Navigation.goForward(LoginOtpFragment.getInstance(state.email, state.password))
            return
        }
        if (state.goToOtpCreation.once) {
            rootFragment?.openOtpCreation()
            return
        }
        requireView().findViewById<EmailView>(R.id.viewEmail).text = state.email
        requireView().findViewById<PasswordView>(R.id.viewPassword).text = state.password
        requireView().findViewById<ProgressButtonView>(R.id.btnLogin).setProgress(state.inProgress)
    }

    private fun showErrorState(error: Boolean) {
        // Skips the layout transition while the email view is animating and when the error state
        // is unchanged, e.g. calling false while already hidden.
        if (error != errorIsVisible && !requireView().findViewById<EmailView>(R.id.viewEmail).isAnimatedNow())
            TransitionManager.beginDelayedTransition(requireView().findViewById<LinearLayout>(R.id.root))
        errorIsVisible = error
        if (error) {
            requireView().findViewById<PasswordView>(R.id.viewPassword).setError(true)
            requireView().findViewById<TextView>(R.id.tvError).visible()
        } else {
            requireView().findViewById<PasswordView>(R.id.viewPassword).setError(false)
            requireView().findViewById<TextView>(R.id.tvError).gone()
        }
    }

    private fun toggleSignUpAvailability() {
        // Enabled only when both fields are non-empty; email "a@b" with an empty password leaves
        // the button disabled.
        requireView().findViewById<ProgressButtonView>(R.id.btnLogin)
            .setButtonIsEnable(requireView().findViewById<EmailView>(R.id.viewEmail).text.isNotEmpty() && requireView().findViewById<PasswordView>(R.id.viewPassword).text.isNotEmpty())
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels the view model's outstanding task once the view is gone, even though the view
        // model itself is not cleared here.
        viewModel.cancelTask()
    }
}
