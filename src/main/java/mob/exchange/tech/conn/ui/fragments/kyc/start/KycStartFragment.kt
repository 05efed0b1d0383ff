/*
 * Entry screen of the KYC flow. It shows which of the four steps (mobile, person, address,
 * identity) are already done, and starts or resumes the flow. The fragment observes the view
 * model's state and redraws loading, error and checklist views on each update. Once the
 * verification status is past INIT, it moves straight to the verification screen. The button
 * cancels any loading and opens the first missing step, in a fixed order. Navigating back also
 * cancels loading before the base class decides.
 */
package mob.exchange.tech.conn.ui.fragments.kyc.start

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.domain.models.kyc.KycProgressInfo
import mob.exchange.tech.conn.domain.models.kyc.KycStatus
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.kyc.KycBaseFragment
import mob.exchange.tech.conn.ui.fragments.kyc.KycUiState
import mob.exchange.tech.conn.ui.fragments.kyc.steps.KycStep
import mob.exchange.tech.conn.ui.fragments.kyc.steps.KycStepsRootFragment
import mob.exchange.tech.conn.ui.fragments.kyc.verification.KycVerificationFragment
import mob.exchange.tech.conn.ui.views.ProgressButtonView
import mob.exchange.tech.conn.ui.views.ToolbarView
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.invisible
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.extensions.visible

import org.koin.androidx.viewmodel.ext.android.viewModel

class KycStartFragment : KycBaseFragment(R.layout.fragment_kyc_start) {

    /**
     * Supplied through Koin and overrides the base fragment's view model, so `KycBaseFragment`
     * works with this same instance.
     */
    override val viewModel by viewModel<KycStartViewModel>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setBottomNavigationVisibility(false)
        requireView().findViewById<ToolbarView>(R.id.toolbarKyc).setBtnBackClicked {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCStartMainExitKYC)
            Navigation.goBack()
        }
        requireView().findViewById<ProgressButtonView>(R.id.btnStartKyc).setOnButtonClicked { goNext() }
        // Bound to the view's lifecycle, so updates stop when the view is destroyed and
        // `handleState` never runs without a view.
        viewModel.state.observe(viewLifecycleOwner) { handleState(it) }
    }

    override fun canGoBack(): Boolean {
        // Loading is cancelled before the base class decides about going back, so a pending load
        // does not keep running after the user leaves.
        viewModel.cancelLoading()
        return super.canGoBack()
    }

    private fun handleState(startState: KycUiState<KycProgressInfo>) {
        // Any status past INIT means the data was already submitted
        if ((viewModel.state.value?.state?.verificationStatus ?: KycStatus.INIT) != KycStatus.INIT) {
            Navigation.goForward(KycVerificationFragment())
            return
        }
        // The button is disabled while a load is running, so `goNext` cannot act on incomplete
        // state.
        requireView().findViewById<ProgressButtonView>(R.id.btnStartKyc).setButtonIsEnable(!startState.inProgress)
        // On error the checklist is made invisible and the button is removed, and neither is
        // restored in this branch. The screen only recovers when a later state arrives with no
        // error.
        if (startState.isError.value) {
            showToast(R.string.something_wrong_try_later)
            requireView().findViewById<LinearLayout>(R.id.containerSteps).invisible()
            requireView().findViewById<ProgressButtonView>(R.id.btnStartKyc).gone()
        } else {
            if (startState.inProgress) {
                requireView().findViewById<LinearLayout>(R.id.containerSteps).invisible()
                requireView().findViewById<ProgressBar>(R.id.progress).visible()
            } else {
                requireView().findViewById<LinearLayout>(R.id.containerSteps).visible()
                requireView().findViewById<ProgressBar>(R.id.progress).gone()
                // With no progress info yet, the checklist becomes visible but its icons keep
                // whatever visibility they had before.
                val kycStatus = startState.state ?: return
                if (kycStatus.mobile) {
                    requireView().findViewById<AppCompatImageView>(R.id.ivMobileFilledStep).visible()
                    requireView().findViewById<TextView>(R.id.ivMobileMissedStep).gone()
                } else {
                    requireView().findViewById<AppCompatImageView>(R.id.ivMobileFilledStep).gone()
                    requireView().findViewById<TextView>(R.id.ivMobileMissedStep).visible()
                }
                if (kycStatus.person) {
                    requireView().findViewById<AppCompatImageView>(R.id.ivPersonFilledStep).visible()
                    requireView().findViewById<TextView>(R.id.ivPersonMissedStep).gone()
                } else {
                    requireView().findViewById<AppCompatImageView>(R.id.ivPersonFilledStep).gone()
                    requireView().findViewById<TextView>(R.id.ivPersonMissedStep).visible()
                }
                if (kycStatus.address) {
                    requireView().findViewById<AppCompatImageView>(R.id.ivAddressFilledStep).visible()
                    requireView().findViewById<TextView>(R.id.ivAddressMissedStep).gone()
                } else {
                    requireView().findViewById<AppCompatImageView>(R.id.ivAddressFilledStep).gone()
                    requireView().findViewById<TextView>(R.id.ivAddressMissedStep).visible()
                }
                if (kycStatus.identity) {
                    requireView().findViewById<AppCompatImageView>(R.id.ivIdentityFilledStep).visible()
                    requireView().findViewById<TextView>(R.id.ivIdentityMissedStep).gone()
                } else {
                    requireView().findViewById<AppCompatImageView>(R.id.ivIdentityFilledStep).gone()
                    requireView().findViewById<TextView>(R.id.ivIdentityMissedStep).visible()
                }
                // This is the same "any step done" test that `goNext` uses for its analytics
                // label. One finished step is enough to change the text to continue.
                if (kycStatus.mobile || kycStatus.person || kycStatus.address || kycStatus.identity) {
                    requireView().findViewById<ProgressButtonView>(R.id.btnStartKyc).setText(getString(R.string.kyc_continue))
                } else {
                    requireView().findViewById<ProgressButtonView>(R.id.btnStartKyc).setText(getString(R.string.kyc_start))
                }
            }
        }
    }

    private fun goNext() {
        // Loading is cancelled before the state is read, so the decision below uses the last value
        // already delivered.
        viewModel.cancelLoading()
        val kycStatus = viewModel.state.value?.state
        // If nothing has loaded yet, the tap does nothing at all: no analytics and no navigation.
        if (kycStatus != null) {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.KYC_Main_Start,
                if (kycStatus.mobile || kycStatus.person || kycStatus.address || kycStatus.identity) "continue" else "start")
            if (kycStatus.mobile && kycStatus.person && kycStatus.address && kycStatus.identity) {
                Navigation.goForward(KycVerificationFragment())
            } else {
                // The first missing step wins, in the order mobile, person, address, identity. For
                // example, mobile done with person and address missing gives PERSON. The final
                // MOBILE branch is reached only when all four are true, and that case already went
                // to verification above.
                val step = if (!kycStatus.mobile)
                    KycStep.MOBILE
                else if (!kycStatus.person)
                    KycStep.PERSON
                else if (!kycStatus.address)
                    KycStep.ADDRESS
                else if (!kycStatus.identity)
                    KycStep.IDENTITY
                else
                    KycStep.MOBILE
                Navigation.goForward(KycStepsRootFragment.getInstance(step))
            }
        }
    }

}
