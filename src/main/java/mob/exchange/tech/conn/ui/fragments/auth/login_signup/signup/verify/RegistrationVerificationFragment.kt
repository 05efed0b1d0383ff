/*
 * Shows a consent screen with three checkboxes and a confirm button that sends the token from the
 * arguments to the view model for verification. The button is enabled only when the first two
 * boxes are checked, and each of the three boxes rechecks that condition when it changes.
 * View-model state is shown as toasts, a full-screen progress overlay and button progress. It can
 * also replace this fragment with the OTP creation flow or the login screen. The OTP flow reports
 * back through onActivityResult, which on success asks the view model to log in with the returned
 * access token.
 */
package mob.exchange.tech.conn.ui.fragments.auth.login_signup.signup.verify

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.auth.login_signup.LoginRegFragment
import mob.exchange.tech.conn.ui.fragments.auth.otp.create.OtpCreateRootFragment
import mob.exchange.tech.conn.ui.views.ProgressButtonView
import mob.exchange.tech.conn.ui.views.ToolbarView
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.extensions.color
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.extensions.visible
import org.koin.androidx.viewmodel.ext.android.viewModel

class RegistrationVerificationFragment :
    BaseFragmentNavigation(R.layout.fragment_registration_verification) {

    private val viewModel: RegistrationVerificationViewModel by viewModel()

    private var otpIsCreated = false
    private var otpIsHandled = false

    /**
     * Read once from the arguments set by getInstance. It is an empty string if the fragment was
     * created without them.
     */
    private val token: String by lazy { arguments?.getString(TOKEN_KEY) ?: "" }

    companion object {
        private const val TOKEN_KEY = "token"
        fun getInstance(token: String): RegistrationVerificationFragment {
            return RegistrationVerificationFragment().apply {
                arguments = Bundle().apply {
                    putString(TOKEN_KEY, token)
                }
            }
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Runs before the checkbox listeners are attached, so the button's first colours and
        // enabled state match the checkboxes' initial states.
        updateConfirmAvailability()

        view.findViewById<ToolbarView>(R.id.toolbar).setBtnBackClicked {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.AuthPrivacyPolicyBack)
            Navigation.goBack()
        }
        view.findViewById<ProgressButtonView>(R.id.btnСonfirm).setOnButtonClicked {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.AuthPrivacyPolicyConfirm)
            viewModel.verify(token)
        }
        view.findViewById<CheckBox>(R.id.checkSecond).apply {
            text = getString(R.string.privacy_policy_second, getString(R.string.url_home_page_generated))
        }

        view.findViewById<CheckBox>(R.id.checkFirst).setOnCheckedChangeListener { _, _ -> updateConfirmAvailability() }
        view.findViewById<CheckBox>(R.id.checkSecond).setOnCheckedChangeListener { _, _ -> updateConfirmAvailability() }
        view.findViewById<CheckBox>(R.id.checkThird).setOnCheckedChangeListener { _, _ -> updateConfirmAvailability() }

        viewModel.state.observe(viewLifecycleOwner) { renderState(it) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        otpIsHandled = true
        // The request code is not checked, so any result delivered here is treated as the OTP
        // creation result. A missing accessToken extra is passed to login as an empty string.
        otpIsCreated = resultCode == Activity.RESULT_OK
        if (resultCode == Activity.RESULT_OK) {
            otpIsCreated = true
            viewModel.login(data?.getStringExtra("accessToken") ?: "")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Ties the view model's running task to the view's lifetime, so the task is cancelled when
        // the view is destroyed.
        viewModel.cancelTask()
    }

    private fun renderState(state: RegistrationVerificationState) {
        with(state){
            // Inside the confirmed-email branch, goToOtp is tested before goToLogin. Both
            // navigation cases return early and skip the toast, overlay and button updates below.
            if (emailIsConfirmed.once){
                when {
                    goToOtp.once -> {
                        Navigation.replaceMyself(OtpCreateRootFragment.getInstanceForFirstCreate().apply {
                            // Makes this fragment the target with OTP_CREATION_REQUEST_CODE, so
                            // the OTP flow's result arrives in onActivityResult.
                            setTargetFragment(this@RegistrationVerificationFragment, OTP_CREATION_REQUEST_CODE)
                        })
                        return
                    }
                    goToLogin.once -> {
                        Navigation.replaceMyself(LoginRegFragment())
                        showToast(R.string.register_email_is_verifyed)
                        return
                    }
                    else -> showToast(R.string.register_email_is_verifyed)
                }
            }

            if (tokenIsExpired.once)
                showToast(R.string.link_expired)

            if (error.once)
                showToast(R.string.something_went_wrong)

            if (fullScreenProgress)
                requireView().findViewById<FrameLayout>(R.id.skippingPrivacyPolicy).visible()
            else
                requireView().findViewById<FrameLayout>(R.id.skippingPrivacyPolicy).gone()
            requireView().findViewById<ProgressButtonView>(R.id.btnСonfirm).setProgress(buttonProgress)
        }
    }

    private fun updateConfirmAvailability() {
        // The third checkbox has no part in this check; confirm needs only the first and second.
        val confirmIsAvailable = requireView().findViewById<CheckBox>(R.id.checkFirst).isChecked && requireView().findViewById<CheckBox>(
            R.id.checkSecond).isChecked

        requireView().findViewById<ProgressButtonView>(R.id.btnСonfirm).apply {
            if (confirmIsAvailable){
                setButtonTint(requireContext().color(R.color.primary))
                setTextColor(requireContext().color(R.color.textAccent))
            } else {
                setButtonTint(requireContext().color(R.color.primary_25))
                setTextColor(requireContext().color(R.color.textAdditional_50))
            }
            setButtonIsEnable(confirmIsAvailable)
        }
    }
}

/**
 * Request code given to setTargetFragment when the OTP creation screen is opened.
 */
private const val OTP_CREATION_REQUEST_CODE = 1234
