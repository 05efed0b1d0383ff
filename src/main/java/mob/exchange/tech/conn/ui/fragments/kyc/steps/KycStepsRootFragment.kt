/*
 * Hosts the KYC steps in a view pager, keeping the position, step label and progress bar in sync
 * through setCurrentStep. Back presses go through canGoBack, which asks the current step first,
 * then pages back unless in edit mode or on the first page. Country picks and photo choices return
 * through onActivityResult and are routed by request code to the step that asked. The keyboard
 * resize mode is set when the view is created and reset to pan when it is destroyed.
 */
package mob.exchange.tech.conn.ui.fragments.kyc.steps

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import kotlinx.android.synthetic.main.fragment_kyc_steps_root.view.*
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.domain.models.kyc.IsoCountry
import mob.exchange.tech.conn.domain.models.kyc.KycPhotoType
import mob.exchange.tech.conn.navigation.Navigation
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.kyc.select_country.IsoCountryProvider
import mob.exchange.tech.conn.ui.fragments.kyc.select_country.KycSelectorCountryFragment
import mob.exchange.tech.conn.ui.fragments.kyc.steps.identity.KycPhotoChooseDialog
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.extensions.setTextWithColor

class KycStepsRootFragment : BaseFragmentNavigation(R.layout.fragment_kyc_steps_root) {

    private var currentPosition: Int = 0
    /**
     * Set when the screen should close outright, from toolbar back or when going back onto the
     * mobile step, so canGoBack skips the step-level checks.
     */
    private var forceClose = false

    companion object {
        private const val STEP_KEY = "stepKey"
        private const val EDIT_MODE_KEY = "editKey"

        /**
         * The step is stored by ordinal, so reordering KycStep changes which page a saved instance
         * opens.
         */
        fun getInstance(step: KycStep, edit: Boolean = false) =
                KycStepsRootFragment().apply {
                    arguments = Bundle().apply {
                        putInt(STEP_KEY, step.ordinal)
                        putBoolean(EDIT_MODE_KEY, edit)
                    }
                }
    }

    private val isEditMode: Boolean by lazy {
        arguments?.getBoolean(EDIT_MODE_KEY) ?: false
    }

    private val vpAdapter: StepsAdapter by lazy {
        StepsAdapter(childFragmentManager, isEditMode)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        requireView().kycViewPager.adapter = vpAdapter
        requireView().toolbarKyc.setBtnBackClicked {
            forceClose = true
            sendGoBackButtonEvent()
            Navigation.goBack()
        }

        // A non-zero currentPosition kept on this instance across view recreation wins over the
        // argument; position 0 falls back to the argument.
        val step = if (currentPosition != 0) currentPosition else arguments?.getInt(STEP_KEY) ?: 0
        setCurrentStep(KycStep.values()[step])
    }

    fun setCurrentStep(step: KycStep) {
        val position = step.ordinal
        requireView().kycViewPager.currentItem = position

        // Only the last two characters of the formatted label get the dimmed color.
        val progress = getString(R.string.kyc_step, position + 1)
        requireView().tvSteps.setTextWithColor(progress,
                R.color.textPrimary_50, progress.length - 2, progress.length)

        // Four steps map to 25, 50, 75 and 100 percent; for example the address step, ordinal 2,
        // gives (2 + 1) * 25 = 75.
        val progressValue = (position + 1) * 25

        // The animated setProgress overload exists only from API 24 (N) onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            requireView().progressBar.setProgress(progressValue, true)
        } else {
            requireView().progressBar.setProgress(progressValue)
        }

        currentPosition = position
    }

    fun openIsoCountry(requestCode: Int, showNumbers: Boolean) {
        val fragment = KycSelectorCountryFragment.getInstance(showNumbers).apply {
            setTargetFragment(this@KycStepsRootFragment, requestCode)
        }
        Navigation.goForward(fragment)
    }

    override fun canGoBack(): Boolean =
            when {
                forceClose -> true
                // The current step gets the first say; if it refuses, the press is consumed here.
                !vpAdapter.fragments[currentPosition].canGoBack() -> false
                // In edit mode or on the first page, the press goes to the navigation stack
                // instead of paging back.
                isEditMode || currentPosition == 0 -> true
                else -> {
                    goBack()
                    false
                }
            }

    private fun goBack() {
        if (requireView().kycViewPager.currentItem == 0) Navigation.goBack()
        else {
            val step = KycStep.values()[requireView().kycViewPager.currentItem - 1]
            // Going back onto the mobile step closes the whole screen instead, with forceClose
            // letting the resulting canGoBack pass.
            if (step == KycStep.MOBILE) {
                forceClose = true
                Navigation.goBack()
            } else {
                setCurrentStep(step)
            }
        }
    }


    override fun onDestroyView() {
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        super.onDestroyView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 1..3: country selection for mobile, person and address steps; 41/42: selfie and identity photos
        if (requestCode in listOf(1, 2, 3))
            handleIsoCountry(requestCode, data)
        else if (requestCode in listOf(41, 42))
            handleIdentityPhoto(requestCode, data)

        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun handleIsoCountry(requestCode: Int, data: Intent?) {
        data?.getParcelableExtra<IsoCountry>("isoCountryKey"
        )?.let { isoCountry ->
            val k = when (requestCode) {
                // Request codes 1, 2 and 3 map to pages 0, 1 and 2, whose fragments must implement
                // IsoCountryProvider or the cast throws.
                1 -> 0
                2 -> 1
                3 -> 2
                else -> return
            }

            with(vpAdapter.fragments[k] as IsoCountryProvider) {
                provideIsoCountry(isoCountry)
            }
        }
    }

    private fun handleIdentityPhoto(requestCode: Int, data: Intent?) {
        val photoFromDevice = data?.getBooleanExtra(
                "photoFromDeviceExtra", false) ?: false
        val isSelfie = requestCode == 41

        // Page 3 is the identity step; code 41 means selfie and 42 identity, and the extra chooses
        // device over camera, defaulting to camera when absent.
        with(vpAdapter.fragments[3] as KycPhotoChooseDialog.PhotoChooseListener) {
            val type = if (isSelfie) KycPhotoType.SELFIE else KycPhotoType.IDENTITY
            if (photoFromDevice) {
                getPhotoFromDevice(type)
            } else {
                getPhotoFromCamera(type)
            }
        }
    }

    private fun sendGoBackButtonEvent() {
        when (requireView().kycViewPager.currentItem) {
            0 -> {
                // A back stack of exactly one entry on the mobile page is reported as the main
                // phone screen; any other count is reported as the verify screen.
                if (vpAdapter.fragments[0].childFragmentManager.backStackEntryCount == 1) {
                    AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCPhoneMainExitKYC)
                } else {
                    AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCPhoneVerifyExitKYC)
                }
            }
            1 -> AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCPersonalInfoExitKYC)
            2 -> AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCAddressExitKYC)
            3 -> AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCDocumentsExitKYC)
        }
    }
}
