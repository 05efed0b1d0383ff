/*
 * Hosts the mobile-number step of KYC as a container whose child fragment manager swaps an input
 * screen and a verify screen inside R.id.rootMobile, each added to the child back stack. On a
 * fresh view it opens the input screen, and the children call back into it to open country
 * selection (through the parent steps root) or the verify screen. A chosen country is forwarded by
 * tag to the input child. goNext empties the child stack and moves the parent KycStepsRootFragment
 * on to the PERSON step.
 */
package mob.exchange.tech.conn.ui.fragments.kyc.steps.mobile

import android.os.Bundle
import android.view.View

import androidx.fragment.app.commit

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.domain.models.kyc.IsoCountry
import mob.exchange.tech.conn.ui.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.ui.fragments.kyc.select_country.IsoCountryProvider
import mob.exchange.tech.conn.ui.fragments.kyc.steps.KycStep
import mob.exchange.tech.conn.ui.fragments.kyc.steps.KycStepsRootFragment
import mob.exchange.tech.conn.ui.fragments.kyc.steps.mobile.input.KycInputMobileFragment
import mob.exchange.tech.conn.ui.fragments.kyc.steps.mobile.verify.KycVerifyMobileFragment

class KycMobileStepFragment : BaseFragmentNavigation(R.layout.fragment_kyc_mobile_root), IsoCountryProvider {

    companion object {

        const val MOBILE_ISO_COUNTRY_REQUEST_CODE = 1
    }

    private fun getStepsRootFragment(): KycStepsRootFragment? = parentFragment as? KycStepsRootFragment

    private fun getFragmentCount(): Int = childFragmentManager.backStackEntryCount

    /**
     * Returns true only when a single child entry remains (the input screen), so the parent
     * handles back. Otherwise it pops the top child and consumes the press; for example, verify
     * over input pops back to input and returns false.
     */
    override fun canGoBack(): Boolean {
        if (getFragmentCount() == 1) return true
        childFragmentManager.popBackStack()
        return false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A count of 0 means no child stack was restored, so the input screen is added only once
        // across view recreation.
        if (getFragmentCount() == 0) {
            openInputMobileFragment()
        }
    }

    fun goNext() {
        childFragmentManager.run {
            // The range bound is read once before the loop, and each popBackStack call is queued,
            // so one pop is requested per entry present at the start.
            for (i in 0 until backStackEntryCount) {
                popBackStack()
            }
        }

        getStepsRootFragment()?.setCurrentStep(KycStep.PERSON)
    }

    /**
     * If no child carries that tag, or it is not a KycInputMobileFragment, the safe cast yields
     * null and the country is dropped.
     */
    override fun provideIsoCountry(isoCountry: IsoCountry) {
        (childFragmentManager.findFragmentByTag("KycInputMobileFragment")
                as? KycInputMobileFragment)?.provideIsoCountry(isoCountry)
    }

    fun openIsoCountryFragment() {
        getStepsRootFragment()?.openIsoCountry(MOBILE_ISO_COUNTRY_REQUEST_CODE, true)
    }

    fun openVerifyMobileFragment(mobileCode: String, mobilePhone: String) {
        childFragmentManager.commit {
            replace(
                R.id.rootMobile,
                KycVerifyMobileFragment.getInstance(mobileCode = mobileCode, mobilePhone = mobilePhone),
                "KycVerifyMobileFragment"
            )
            addToBackStack("KycVerifyMobileFragment")
        }
    }

    private fun openInputMobileFragment() {
        childFragmentManager.commit {
            replace(
                R.id.rootMobile,
                KycInputMobileFragment(),
                "KycInputMobileFragment"
            )
            // Putting the first screen on the back stack too is what lets canGoBack treat a count
            // of 1 as the bottom of this step.
            addToBackStack("KycInputMobileFragment")
        }
    }
}
