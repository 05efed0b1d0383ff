/*
 * Shows the resend-email step of registration for the email given to getInstance. onViewCreated
 * reads that email from the arguments, passes it to the view model and to the ResendEmailView,
 * then observes the view model's state. The resend button calls viewModel.resend, and each state
 * update drives toasts, the button's progress indicator and the countdown text. Back and support
 * taps send analytics events.
 */
package mob.exchange.tech.conn.ui.fragments.auth.login_signup.signup.resend

import android.os.Bundle
import android.view.View

import org.koin.androidx.viewmodel.ext.android.viewModel

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.auth.view.ResendEmailView
import mob.exchange.tech.conn.ui.views.ToolbarView
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.extensions.showToast

class RegistrationResendFragment : BaseFragmentNavigation(R.layout.fragment_registration_resend) {

    companion object {
        private const val EMAIL_KEY = "emailKey"

        /**
         * Create the fragment through this method so the email is stored in its arguments bundle
         * under EMAIL_KEY, where onViewCreated reads it.
         */
        fun getInstance(email: String): RegistrationResendFragment {
            val fragment = RegistrationResendFragment()
            val bundle = Bundle()
            bundle.putString(EMAIL_KEY, email)
            fragment.arguments = bundle
            return fragment
        }
    }

    val viewModel: RegistrationResendViewModel by viewModel()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<ToolbarView>(R.id.toolbar).setBtnBackClicked {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.AuthSignupBack)
            Navigation.goBack()
        }

        // If the arguments or the key are missing, orEmpty supplies a value instead of null.
        val email = arguments?.getString(EMAIL_KEY).orEmpty()
        viewModel.setEmail(email)
        setupResendView(email)
        // setEmail runs before observation starts, and observing through viewLifecycleOwner ties
        // updates to this view's lifetime.
        viewModel.state.observe(viewLifecycleOwner) { handleState(it) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Asks the view model to cancel its task once this view is destroyed.
        viewModel.cancelTask()
    }

    private fun setupResendView(email: String) {
        requireView().findViewById<ResendEmailView>(R.id.viewResend).run {
            setEmail(email)
            setSteps(
                arrayListOf(
                    getString(R.string.register_resend_step_first),
                    getString(R.string.register_resend_step_second),
                    getString(R.string.register_resend_step_third),
                )
            )
            setOnSupportClick {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.AuthSignupSupport)
            }
            setOnResend {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.AuthSignupResendEmail)
                viewModel.resend()
            }
        }
    }

    private fun handleState(state: RegistrationResendState) {
        // The toasts depend on each flag's once value, while progress and countdown are applied on
        // every update.
        if (state.error.once) showToast(R.string.something_went_wrong)
        if (state.mailIsSent.once) showToast(R.string.resending_email_is_success)
        requireView().findViewById<ResendEmailView>(R.id.viewResend).setResendProgress(state.inProgress)
        handleCountDown(state.countDown)
    }

    private fun handleCountDown(seconds: Int) {
        // For example, 0 gives empty text, 7 gives "07 c" and 42 gives "42 c".
        val time =
            if (seconds == 0) ""
            else if (seconds < 10) "0$seconds c"
            else "$seconds c"
        requireView().findViewById<ResendEmailView>(R.id.viewResend).setCountDownText(time)
    }
}
