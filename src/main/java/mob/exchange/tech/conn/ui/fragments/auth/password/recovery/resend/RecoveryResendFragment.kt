/*
 * Shows the recovery-resend screen for the email held by RecoveryConfirmationViewModel and renders
 * its state. Taps on resend and back send an analytics event first and then go to the view model
 * or to navigation, while the support tap only records an event. Every state emitted while the
 * view is alive is rendered in full, updating toasts, progress and the countdown text.
 */
package mob.exchange.tech.conn.ui.fragments.auth.password.recovery.resend

import android.os.Bundle
import android.view.View
import kotlinx.android.synthetic.main.fragment_recovery_resend.view.*
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.extensions.showToast
import org.koin.androidx.viewmodel.ext.android.viewModel

class RecoveryResendFragment : BaseFragmentNavigation(R.layout.fragment_recovery_resend) {

    private val viewModel by viewModel<RecoveryConfirmationViewModel>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().toolbar.setBtnBackClicked {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.AuthResetPassBack)
            Navigation.goBack()
        }
        setupResendView(viewModel.email)
        // Bound to viewLifecycleOwner, so updates stop when the view is destroyed and resume with
        // the latest state when a new view observes.
        viewModel.state.observe(viewLifecycleOwner) {
            renderState(it)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the running task or countdown when the fragment is destroyed for good; on a
        // configuration change the view model survives and keeps running it.
        if (activity?.isChangingConfigurations != true) {
            viewModel.cancelTask()
        }
    }

    private fun setupResendView(email: String) {
        requireView().viewResend.apply {
            setEmail(email)
            setSteps(
                arrayListOf(
                    getString(R.string.register_resend_step_first),
                    getString(R.string.register_resend_step_third)
                )
            )
            setOnResend {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.AuthResetPassResendEmail)
                viewModel.resend()
            }
            setOnSupportClick {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.AuthResetPassSupport)
            }
        }
    }

    private fun renderState(state: RecoveryResendState) {
        // Each toast depends on the once value of its Action. Progress and countdown below are
        // applied from every state.
        if (state.error.once) {
            showToast(R.string.something_went_wrong)
        }
        if (state.mailIsSent.once) {
            showToast(R.string.resending_email_is_success)
        }
        requireView().viewResend.setResendProgress(state.inProgress)
        handleCountDown(state.countDown)
    }

    private fun handleCountDown(seconds: Int) {
        val text = when {
            // Zero clears the text. One-digit values get a leading zero, so 7 gives "07 c" and 42
            // gives "42 c".
            seconds == 0 -> ""
            seconds < 10 -> "0$seconds c"
            else -> "$seconds c"
        }
        requireView().viewResend.setCountDownText(text)
    }
}
