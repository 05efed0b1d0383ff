/*
 * Screen where the user sets a new password, using a recovery token passed in its arguments. Text
 * typed into the password view is checked by the pop-up, whose verdict enables or disables the
 * submit button, and submitting hands the text to the view model. The view model's state LiveData
 * drives navigation and error display through renderState, and the pop-up's focus listener exists
 * only between onResume and onPause.
 */
package mob.exchange.tech.conn.ui.fragments.auth.password.recovery.new_password

import android.os.Bundle
import android.transition.TransitionManager
import android.view.View
import kotlinx.android.synthetic.main.fragment_recovery_new_password.*
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.auth.login_signup.LoginRegFragment
import mob.exchange.tech.conn.ui.fragments.auth.password.recovery.email.RecoveryInputEmailFragment
import mob.exchange.tech.conn.ui.fragments.auth.view.PasswordPopUpWindow
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.extensions.visible
import org.koin.androidx.viewmodel.ext.android.viewModel

class RecoveryNewPasswordFragment : BaseFragmentNavigation(R.layout.fragment_recovery_new_password) {

    private val viewModel by viewModel<RecoveryNewPasswordViewModel>()

    /**
     * Lazy because requireContext needs the fragment to be attached, which holds by the time a
     * listener first touches the pop-up.
     */
    private val popUpWindow by lazy { PasswordPopUpWindow(requireContext(), false) }

    /**
     * Mirrors whether the error label is shown, so showPasswordError can skip repeated calls.
     */
    private var passwordIsIncorrect = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Leave the screen if the retained state already reports an expired token
        if (viewModel.state.value?.tokenIsExpired?.value == true) {
            Navigation.goBack()
        }
        toolbar.btnBackClicked = {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.AuthResetPassBack)
            Navigation.goBack()
        }
        viewPassword.setOnClickListener {
            popUpWindow.show(viewPassword)
            popUpWindow.checkPassword(viewPassword.getText())
        }
        viewPassword.setOnTextInputFinished { submit() }
        viewPassword.setOnTextChanged {
            // The check must run before toggleSubmitAvailability, which reads the passwordIsValid
            // result it produces.
            popUpWindow.checkPassword(it)
            showPasswordError(false)
            toggleSubmitAvailability()
        }
        viewPassword.setOnPasswordVisibilityChanged {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.AuthResetPassEye, it)
        }
        btnSubmit.setOnButtonClicked { submit() }
        // A missing argument reaches the view model as an empty token rather than null.
        viewModel.setToken(arguments?.getString(TOKEN_KEY) ?: "")

        viewModel.state.observe(viewLifecycleOwner) { renderState(it) }
    }

    override fun onResume() {
        super.onResume()
        // Registered here and removed in onPause, so focus changes only open the pop-up while the
        // fragment is resumed.
        viewPassword.addFocusChangeListened {
            if (it) {
                popUpWindow.show(viewPassword)
                popUpWindow.checkPassword(viewPassword.getText())
            } else {
                popUpWindow.dismiss()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        viewPassword.removeFocusChangeListener()
        // Dismissed on pause so the pop-up window does not stay on screen over a paused fragment.
        popUpWindow.dismiss()
    }

    private fun renderState(state: RecoveryNewPasswordState) {
        // Only the first matching branch runs, so a success or expiry navigates away without
        // updating progress or the password error.
        when {
            state.goToLoginOnSuccess.once -> {
                // Replaces this screen with login rather than popping it, unlike the
                // goBackOnSuccess branch.
                Navigation.replaceMyself(LoginRegFragment())
                showToast(R.string.password_change_success)
            }
            state.goBackOnSuccess.once -> {
                Navigation.goBack()
                showToast(R.string.password_change_success)
            }
            state.tokenIsExpired.once -> {
                Navigation.replaceMyself(RecoveryInputEmailFragment.getInstance(true))
            }
            else -> {
                if (state.error.once) showToast(R.string.something_went_wrong)
                btnSubmit.setProgress(state.inProgress)
                showPasswordError(state.passwordError.once)
            }
        }
    }

    private fun submit() {
        // The pop-up and keyboard are closed before the request so they do not cover the progress
        // or error feedback.
        popUpWindow.dismiss()
        viewPassword.hideKeyboard()
        AnalyticsManager.sendEvent(AnalyticsManager.Event.AuthResetPassConfirm)
        viewModel.changePassword(etPassword.text.toString())
    }

    private fun showPasswordError(error: Boolean) {
        // For example, a second call with true while the label is already visible returns here and
        // starts no transition.
        if (error == passwordIsIncorrect) return
        passwordIsIncorrect = error
        TransitionManager.beginDelayedTransition(rootRecoveryPassword)
        if (error) {
            tvPasswordError.visible()
        } else {
            tvPasswordError.gone()
        }
    }

    private fun toggleSubmitAvailability() {
        btnSubmit.setButtonIsEnable(popUpWindow.passwordIsValid)
    }

    companion object {
        private const val TOKEN_KEY = "tokenKey"

        fun getInstance(token: String): RecoveryNewPasswordFragment {
            val fragment = RecoveryNewPasswordFragment()
            val bundle = Bundle()
            bundle.putString(TOKEN_KEY, token)
            fragment.arguments = bundle
            return fragment
        }
    }

}
