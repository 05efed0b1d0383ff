/*
 * Screen where the user enters an email to request a password recovery link, either as a first
 * request or as a resend after an expired token. The isResend flag travels in the fragment
 * arguments set by getInstance and changes only the visible texts and the analytics event sent.
 * The keyboard's input-finished callback and the submit button both call submit, which hands the
 * entered text to the view model. The view model's state LiveData is then rendered: it flags the
 * field as wrong, shows a toast, toggles the button spinner, or moves on to the
 * resend-confirmation screen.
 */
package mob.exchange.tech.conn.ui.fragments.auth.password.recovery.email

import android.os.Bundle
import android.view.View

import kotlinx.android.synthetic.main.fragment_recovery_input_email.view.*
import org.koin.androidx.viewmodel.ext.android.viewModel

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.auth.password.recovery.resend.RecoveryResendFragment
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.extensions.visible

class RecoveryInputEmailFragment : BaseFragmentNavigation(R.layout.fragment_recovery_input_email) {

    companion object {
        private const val IS_RESEND_KEY = "isResendKey"

        fun getInstance(isResend: Boolean): RecoveryInputEmailFragment {
            val fragment = RecoveryInputEmailFragment()
            val bundle = Bundle()
            bundle.putBoolean(IS_RESEND_KEY, isResend)
            fragment.arguments = bundle
            return fragment
        }
    }

    private val isResend: Boolean by lazy {
        // Falls back to false when the fragment has no arguments, for example when it was created
        // without getInstance.
        arguments?.getBoolean(IS_RESEND_KEY) ?: false
    }

    private val viewModel by viewModel<RecoveryInputEmailViewModel>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (isResend) {
            requireView().tvDescription1.gone()
            requireView().tvDescription2.gone()
            requireView().tvTokenIsExpired.visible()
            requireView().btnSubmit.setText(getString(R.string.reset_resend_link))
        } else {
            requireView().tvDescription1.visible()
            requireView().tvDescription2.visible()
            requireView().tvTokenIsExpired.gone()
            requireView().btnSubmit.setText(getString(R.string.submit))
        }

        requireView().toolbar.setBtnBackClicked {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.AuthResetPassBack)
            Navigation.goBack()
        }
        requireView().viewEmail.setOnTextInputFinished {
            submit()
        }
        requireView().btnSubmit.setOnButtonClicked {
            submit()
        }
        // Observed against the view lifecycle, so renderState stops once the view is destroyed and
        // never calls requireView without a view.
        viewModel.state.observe(viewLifecycleOwner) {
            renderState(it)
        }
    }

    /**
     * Cancels the pending recovery request when the fragment itself is destroyed for good, not
     * just its view; on a configuration change the view model survives and keeps running it.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (activity?.isChangingConfigurations != true) {
            viewModel.cancelTask()
        }
    }

    private fun submit() {
        // The keyboard is hidden first on both entry paths, the input-finished callback and the
        // button.
        requireView().viewEmail.hideKeyboard()
        if (isResend)
            AnalyticsManager.sendEvent(AnalyticsManager.Event.AuthResetPassExpiredLinkResend)
        else
            AnalyticsManager.sendEvent(AnalyticsManager.Event.AuthResetPassSubmit)
        // The text is passed on without local checks; the view model and interactor decide whether
        // the email is incorrect.
        viewModel.setEmail(requireView().viewEmail.text)
    }

    private fun renderState(state: RecoveryInputEmailState) {
        // The three outcome flags are read through once before any navigation or progress update
        // happens.
        if (state.emailIsIncorrect.once) {
            requireView().viewEmail.setErrorVisibility(true, true)
        }
        if (state.error.once) {
            showToast(R.string.something_went_wrong)
        }
        if (state.goForward.once) {
            Navigation.goForward(RecoveryResendFragment())
            // Returns before updating the button, so the progress value of a goForward state,
            // false by default, is not applied to a screen being replaced.
            return
        }
        requireView().btnSubmit.setProgress(state.inProgress)
    }

}
